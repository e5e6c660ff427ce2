/*
 * A payment subpage that takes a phone number or a code framed by "LU" and runs LevelUp in two
 * steps: a propose task, then a complete task built from the proposal response. Both tasks report
 * to onLevelUpPaymentCompleted, which tells them apart by identity with the stored propose task.
 * When completion succeeds, the response is split into an outside payment and a gift card payment,
 * alongside any discount payment added earlier. These are handed to the listener one by one, and
 * the last is marked finished. While a task runs the state is Wait, and invalidateView redraws the
 * error text, buttons and progress bar from the state.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velmeren.Configuration.PaymentMethod
import com.velmeren.DB.Models.DBPayment
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment
import com.velmeren.Helpers.JsonParser
import com.velmeren.Helpers.Money
import com.velmeren.R
import com.velmeren.Syncronization.LevelUp.LevelUpCompleteTask
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment
import com.velmeren.UI.Shared.Components.ICAlertDialog
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator
import com.velmeren.UI.Shared.Forms.Validation.Validator
import com.velmeren.isskit.Helpers.Callback
import com.velmeren.isskit.Helpers.LocalizationManager
import java.util.ArrayDeque
import org.json.JSONObject

class LevelUpPaymentFragment : BaseProcessingPaymentFragment(), LevelUpPaymentProposeTask.LevelUpPaymentCompletionListener {
    companion object {
        /**
         * A code must both start and end with this prefix and also hold other text to pass
         * validate.
         */
        const val QR_CODE_PREFIX = "LU"
    }

    /**
     * Compared by identity in onLevelUpPaymentCompleted; onProposeTaskSuccess clears it, so any
     * later successful callback takes the completion branch.
     */
    private var levelUpPaymentProposeTask: LevelUpPaymentProposeTask? = null
    /**
     * While this is set, processPayment reruns it instead of proposing again; clearing it forces a
     * new proposal.
     */
    private var levelUpCompleteTask: LevelUpCompleteTask? = null
    private val phoneValidator: Validator<String?> = PhoneNumberValidator(true)
    /**
     * The discount added after the proposal; it is cancelled if a later step fails.
     */
    private var discountPayment: DBLevelUpPayment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setNumpadVisible(false)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // disable Numpad integration for this field so it becomes a regular EditText
        mCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT)
        mCodeEditText.setFocusable(true)
        mCodeEditText.setFocusableInTouchMode(true)

        // if an error occurred and the user modified the code,
        // we need to reset the process and begin a brand new payment attempt
        mCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Any edit, even retyping the same code, drops the pending completion, so the next
                // processPayment starts with a new proposal.
                levelUpCompleteTask = null
            }
        })
    }

    override fun validate(): Boolean {
        // valid phone number or a QR code
        val input = inputCode
        val isPhone = phoneValidator.validate(input)
        // Example: "LU12LU" passes, but "LULU" fails because replace removes every "LU" and leaves
        // an empty string.
        val isQR = input.startsWith(QR_CODE_PREFIX) && input.endsWith(QR_CODE_PREFIX) && input.replace(
            QR_CODE_PREFIX,
            ""
        ).length > 0
        return isPhone || isQR
    }

    override fun processPayment() {
        val order = getOrder() ?: return
        // The flag is asserted non-null; an order that already carries a LevelUp transaction is
        // refused, so at most one LevelUp payment is attached.
        if (order.isLevelUpTransactionAttached!!) {
            reportError(R.string.level_up_error_second_payment)
            return
        }

        // A retry after an error reuses the prepared completion, as long as the code field was not
        // edited.
        if (levelUpCompleteTask != null) {
            levelUpCompleteTask!!.execute()
        } else {
            val qrCode = inputCode
            levelUpPaymentProposeTask = LevelUpPaymentProposeTask(qrCode, this.requestedPaymentAmount, order, this)
            levelUpPaymentProposeTask!!.execute()
        }
        // In Wait, invalidateView disables the action button, hides cancel and shows the progress
        // bar.
        setState(State.Wait)
    }

    private val inputCode: String
        get() {
            return if (mCodeEditText != null && mCodeEditText.text != null) {
                // The trim drops spaces and every control character, since all of them compare at
                // or below ' '.
                mCodeEditText.text.toString().trim { it <= ' ' }
            } else ""
        }

    override fun getHintForCodeField(): Int {
        return R.string.levelup_qr_code_prompt
    }

    override fun onLevelUpPaymentCompleted(
        task: LevelUpPaymentProposeTask,
        success: Boolean,
        e: Exception?,
        result: LevelUpPaymentProposeTask.LevelUpResponse?
    ) {
        if (success && result != null) {
            // A successful proposal leads on to completion; any other successful callback is
            // treated as the completion.
            if (task === levelUpPaymentProposeTask) {
                onProposeTaskSuccess(result, task.qrCode)
            } else {
                levelUpCompleteTask = null
                onCompleteTaskSuccess(result)
            }
        } else {
            // On failure, a discount already handed to the listener is cancelled. The listener is
            // told, and the fields are reset, only once the cancel succeeds, while the error is
            // reported at once without waiting.
            if (discountPayment != null) {
                discountPayment!!.cancel(object : Callback<Void?>() {
                    override fun onSuccess(data: Void?) {
                        notifyListenerOfCancelledPayment(discountPayment)
                        discountPayment = null
                        levelUpCompleteTask = null
                    }
                })
            }
            reportError(if (e != null) e.message else null)
        }
    }

    private fun onProposeTaskSuccess(
        result: LevelUpPaymentProposeTask.LevelUpResponse,
        qrCode: String
    ) {
        levelUpPaymentProposeTask = null
        // The discount is added at once with a tip of 0.0, before completion runs, so it already
        // appears even if completion later fails.
        if (result.discountAmount > 0) {
            val discountType = PaymentMethod(
                21,
                PaymentMethod.Type.RewardPoints,
                R.string.levelup_payment_discount
            )
            discountPayment = prepareLevelUpPayment(
                discountType,
                result.discountAmount,
                0.0
            )
            notifyListenerOfAddedPayment(discountPayment)
        }
        // Completion reuses the same code and requested amount, takes the proposal response, and
        // reports to this same listener.
        levelUpCompleteTask = LevelUpCompleteTask(
            qrCode,
            this.requestedPaymentAmount,
            getOrder()!!,
            result,
            this
        )
        levelUpCompleteTask!!.execute()
    }

    private fun onCompleteTaskSuccess(result: LevelUpPaymentProposeTask.LevelUpResponse) {
        levelUpCompleteTask = null
        val paymentsToSubmit = ArrayDeque<DBLevelUpPayment>()
        // Example: a total of 20.00, gift card 5.00 and discount 3.00 give an outside payment of
        // 12.00; at zero or below, no outside payment is made.
        val amount =
            Money.roundToCents(result.totalAmount - result.giftCardTotalAmount - result.discountAmount)
        if (amount > 0) {
            // The gift card tip goes to the gift card payment, so it is taken off here: a tip of
            // 2.00 with a gift card tip of 0.50 leaves 1.50.
            val tip = Money.subtract(result.tipAmount, result.giftCardTipAmount)
            val data: Map<String, Any?> = mapOf(
                "CardType" to DBPayment.OutsidePaymentType.LevelUp.id,
                "Amount" to amount
            )
            val amountPayment = prepareLevelUpPayment(
                PaymentMethod(
                    3,
                    PaymentMethod.Type.OutsidePayment,
                    R.string.levelup_payment_payment
                ),
                amount,
                tip,
                JSONObject(data).toString()
            )
            paymentsToSubmit.add(amountPayment)
        }
        if (result.giftCardTotalAmount > 0) {
            val giftCardType = PaymentMethod(
                7,
                PaymentMethod.Type.GiftCard,
                R.string.levelup_payment_gc
            )
            val paymentInfo = DBPayment.GiftCardPaymentInfo()
            paymentInfo.type = "levelUp"
            val transactionInfo = JsonParser.toJson(paymentInfo)
            val giftCardPayment = prepareLevelUpPayment(
                giftCardType,
                result.giftCardTotalAmount,
                result.giftCardTipAmount,
                transactionInfo
            )
            paymentsToSubmit.add(giftCardPayment)
        }
        // Stored before any payment is handed on; the refund post-processing step reads this
        // attribute to decide whether to refund.
        getOrder()!!.getCustomAttributes()!!.levelUpTransaction = result
        // With neither an outside part nor a gift card part: if there is no discount either, a
        // zero payment is finished and a warning shown; if there is a discount, only completion is
        // signalled.
        if (paymentsToSubmit.isEmpty()) {
            if (discountPayment == null) {
                val amountPayment = prepareLevelUpPayment(
                    PaymentMethod(
                        3,
                        PaymentMethod.Type.OutsidePayment,
                        R.string.levelup_payment_payment
                    ),
                    0.0,
                    0.0
                )
                notifyListenerOfFinishedPayment(amountPayment)
                ICAlertDialog.warning(R.string.level_up_no_balance_payment)
            } else {
                notifyListenerOnComplete()
            }
        } else {
            // Every payment but the last is added and the last is finished; with both parts, the
            // outside payment is added and the gift card payment finishes.
            while (paymentsToSubmit.size > 1) {
                notifyListenerOfAddedPayment(paymentsToSubmit.poll())
            }
            notifyListenerOfFinishedPayment(paymentsToSubmit.poll())
        }
    }

    private fun prepareLevelUpPayment(
        paymentMethod: PaymentMethod,
        amount: Double,
        tipAmount: Double,
        transactionData: String? = null,
    ): DBLevelUpPayment {
        val payment = DBLevelUpPayment()
        // preparePayment receives the fragment's own tipAmount; the tipAmount parameter is then
        // set below with setTipAmount.
        PaymentMethodPageFragment.preparePayment(
            payment, paymentMethod,
            amount,
            this.tipAmount,
            0.0,
            0.0
        )
        payment.externalTransactionData = transactionData
        payment.creditCardProviderId = 30
        payment.setTipAmount(tipAmount)
        payment.paymentDescription =
            LocalizationManager.getString(R.string.payment_level_up_format, paymentMethod.name)
        return payment
    }

    override fun invalidateView() {
        // Any state other than Wait or Error hides the error text and progress bar and shows
        // cancel.
        val inWaitStatus = state == State.Wait
        val inErrorStatus = state == State.Error

        if (mErrorTextView != null) {
            mErrorTextView!!.visibility =
                (if (inErrorStatus) View.VISIBLE else View.INVISIBLE)
            mErrorTextView!!.text = lastError
        }

        if (mCancelButton != null) {
            mCancelButton!!.visibility = (if (inWaitStatus) View.INVISIBLE else View.VISIBLE)
        }

        // Unlike the error text and cancel button above, which are skipped when null, the progress
        // bar is required to exist.
        mProgressBar!!.visibility = (if (inWaitStatus) View.VISIBLE else View.INVISIBLE)

        val title =
            LocalizationManager.getString((if (inWaitStatus) R.string.processing_ellipsis else R.string.app_general_add_payment))
        mActionButton.text = title
        mActionButton.isEnabled = !inWaitStatus
    }
}
