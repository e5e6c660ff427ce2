package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A customer's house account (a prepaid account kept as a gift card on the customer's cell
 * phone): what is done with it, and the order item that loads money onto it.
 */
public class HouseAccountFragment extends ICFragment {

    public enum FormMode {
        CreateAccount,
        LoadMoney,
        CheckBalance
    }

    /**
     * The gift card product's order item for the account in the server's answer, priced at the
     * amount to load; null without the gift card product or an account.
     */
    public static DBOrderItem createHouseAccountItem(double amount, HouseAccountTask.HouseAccountResponse response) {
        DBProductService giftCardProduct = DBProductService.getGiftCard();
        if (giftCardProduct == null || response == null || response.houseAccount == null) {
            return null;
        }
        HouseAccountTask.HouseAccount account = response.houseAccount;

        DBGiftCard giftCard = new DBGiftCard();
        giftCard.type = DBGiftCard.Type.HouseAccount.ordinal();
        giftCard.serverId = account.id;
        giftCard.giftCardCode = account.giftCardCode;
        giftCard.amount = amount;
        giftCard.remainingAmount = account.remainingAmount;
        giftCard.isValidated = true;

        DBOrderItem orderItem = new DBOrderItem();
        orderItem.setProductService(giftCardProduct);
        orderItem.setPrice(amount);
        orderItem.setGiftCard(giftCard);
        return orderItem;
    }
}
