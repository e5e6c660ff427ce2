/*
 * Opens one company database with the device operation, notification, questionnaire, production
 * item, receipt designer and version tables. It checks each model's static queries against rows
 * seeded through small helpers. Notifications and receipt designer settings keep cached results,
 * so setUp clears both caches, and two tests show that rows added after a first read stay hidden
 * until the cache is cleared. DBTableVersion is registered because one kind of device operation
 * resets the stored version of the table it names.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.velmeren.DB.DateTypeSerializer;
import com.velmeren.DB.JSONObjectTypeSerializer;
import com.velmeren.isskit.DB.DBTableVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;

/**
 * Rules of the models the diagnostics, the notification banner, receipts and the kitchen display
 * rest on, over a company database.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalModelRulesTest {

    @Before
    public void setUp() {
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("iConnect_11_v32.db")
                .addModelClasses(DBTableVersion.class, DBDeviceOperation.class, DBNotification.class,
                        DBQuestionnaireQuestion.class, DBQuestionnaireQuestionAnswer.class, DBQuestionnaireAnswer.class,
                        DBProductionItem.class, DBProductionItemProductMap.class, DBReceiptDesignerSettings.class)
                .addTypeSerializer(DateTypeSerializer.class).addTypeSerializer(JSONObjectTypeSerializer.class)
                .create(), false);
        DBNotification.clearCache();
        DBReceiptDesignerSettings.resetCache();
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    /**
     * The operation type is stored through its id, and the data string is passed on as given,
     * including null.
     */
    private static DBDeviceOperation operation(int id, DBDeviceOperation.OperationType type, String data, boolean completed) {
        DBDeviceOperation operation = new DBDeviceOperation();
        operation.id = id;
        operation.operationTypeId = type.getId();
        operation.operationData = data;
        operation.isCompleted = completed;
        operation.clearModifiedState(); // as downloaded from the server
        operation.saveWithoutRelations();
        return operation;
    }

    @Test
    public void deviceOperationsRunOnceAndDataOperationsResetTheNamedTable() {
        // Seeds a nonzero version for DBCustomer so the test can see operation 3 reset it.
        DBTableVersion.setVersionForEntity("DBCustomer", 42L);
        operation(1, DBDeviceOperation.OperationType.SendLogs, "MTU=", false);
        operation(2, DBDeviceOperation.OperationType.SendDatabase, null, true);
        operation(3, DBDeviceOperation.OperationType.ResetEntityVersion, "DBCustomer", false);
        operation(4, DBDeviceOperation.OperationType.ResetEntityVersion, null, false);

        // Completed operation 2 is left out, so three of the four are pending. A filter for
        // SendDatabase finds none, because its only operation is already completed.
        assertEquals(3, DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.Any).size());
        assertEquals(0, DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.SendDatabase).size());

        // Operation 3 names DBCustomer, so its stored version drops from 42 to 0. Operation 4
        // names no table, so it is marked failed, completed and updated all at once, while
        // operation 3 is not marked failed.
        DBDeviceOperation.processDataOperations();

        assertEquals(Long.valueOf(0), DBTableVersion.getVersionForEntity("DBCustomer"));
        DBDeviceOperation unnamed = DBDeviceOperation.findById(DBDeviceOperation.class, 4);
        assertTrue("an operation without its table fails, once", unnamed.isFailed && unnamed.isCompleted && unnamed.isUpdated);
        assertFalse(DBDeviceOperation.findById(DBDeviceOperation.class, 3).isFailed);

        List<DBDeviceOperation> pending = DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.Any);
        // Only the SendLogs operation is still pending, which shows that both reset operations
        // were closed, the one that worked and the one that failed.
        assertEquals(1, pending.size());
        // A successful callback closes operation 1 and flags it as updated, so it no longer
        // appears under SendLogs.
        new DBDeviceOperation.ExecOnceOperationCallback().onSuccess(pending.get(0));
        DBDeviceOperation sent = DBDeviceOperation.findById(DBDeviceOperation.class, 1);
        assertTrue("closed and queued for upload", sent.isCompleted && sent.isUpdated);
        assertTrue(DBDeviceOperation.getPendingOperations(DBDeviceOperation.OperationType.SendLogs).isEmpty());
    }

    /**
     * Offsets count in milliseconds from the current time, and a null end offset stores no end
     * date.
     */
    private static void notification(int id, long startOffset, Long endOffset, boolean read) {
        long now = System.currentTimeMillis();
        DBNotification notification = new DBNotification();
        notification.id = id;
        notification.subject = "n" + id;
        notification.startDate = new Date(now + startOffset);
        notification.endDate = endOffset == null ? null : new Date(now + endOffset);
        notification.isRead = read;
        notification.saveWithoutRelations();
    }

    @Test
    public void theBannerCountsStartedUnreadNotificationsUntilTheCacheIsCleared() {
        notification(1, -60_000, null, false);
        notification(2, -60_000, 3_600_000L, false);
        notification(3, 3_600_000, null, false);   // not started
        notification(4, -7_200_000, -3_600_000L, false); // ended
        notification(5, -60_000, null, true);      // read

        // Of the five notifications, number 1 has no end date and number 2 ends in an hour, so
        // both count. Number 3 starts in an hour, number 4 ended an hour ago, and number 5 is
        // already read, so none of those three count.
        assertEquals(2, DBNotification.getUnreadNotificationIDs().size());
        assertTrue(DBNotification.getUnreadNotificationIDs().containsAll(Arrays.asList(1, 2)));

        // Notification 6 started a second ago, but it is only counted once the cache has been
        // cleared.
        notification(6, -1_000, null, false);
        assertEquals("cached", 2, DBNotification.getUnreadNotificationIDs().size());
        DBNotification.clearCache();
        assertEquals(3, DBNotification.getUnreadNotificationIDs().size());
    }

    /**
     * Every question is placed in the Booking group, and displayOrder decides the order of the
     * receipt lines.
     */
    private static DBQuestionnaireQuestion question(int id, String text, boolean onReceipt, String receiptText, int order) {
        DBQuestionnaireQuestion question = new DBQuestionnaireQuestion();
        question.id = id;
        question.question = text;
        question.showOnReceipt = onReceipt;
        question.textOnReceipt = receiptText;
        question.displayOrder = order;
        question.questionGroup = DBQuestionnaireQuestion.Group.Booking.getId();
        question.saveWithoutRelations();
        return question;
    }

    /**
     * An answer carries either free text or, through optionId, the id of one of the question's
     * saved options.
     */
    private static void answer(int questionId, String groupId, String text, Integer optionId) {
        DBQuestionnaireAnswer answer = new DBQuestionnaireAnswer();
        answer.questionId = questionId;
        answer.questionGroup = DBQuestionnaireQuestion.Group.Booking.getId();
        answer.groupId = groupId;
        answer.answer = text;
        answer.questionAnswerId = optionId;
        answer.saveWithoutRelations();
    }

    @Test
    public void receiptsShowOnlyTheirQuestionsUnderTheReceiptText() {
        question(1, "Allergies?", true, "Allergies", 2);
        question(2, "How did you hear of us?", false, null, 1);
        question(3, "Preferred stylist?", true, null, 3);
        DBQuestionnaireQuestionAnswer option = new DBQuestionnaireQuestionAnswer();
        option.id = 30;
        option.questionId = 3;
        option.answer = "Anyone";
        option.saveWithoutRelations();
        answer(1, "uid-1", "Nuts", null);
        answer(2, "uid-1", "Friend", null);
        answer(3, "uid-1", null, 30);
        answer(1, "uid-2", "None", null);

        List<DBQuestionnaireAnswer.CustomerAnswer> onReceipt =
                DBQuestionnaireAnswer.getCustomerAnswers(DBQuestionnaireQuestion.Group.Booking, "uid-1", true);
        // Question 2 is not shown on receipts, so two answers remain for uid-1, in display order:
        // question 1 (order 2) before question 3 (order 3). The first answer is labelled with the
        // receipt text "Allergies" rather than the question itself. The second answer's text comes
        // from option 30, since the saved answer holds no text of its own.
        assertEquals(2, onReceipt.size());
        assertEquals("Allergies", onReceipt.get(0).question);
        assertEquals("Nuts", onReceipt.get(0).answer);
        assertEquals("Anyone", onReceipt.get(1).answer);

        // Without the receipt filter, all three of uid-1's answers are returned, and the answer
        // given by uid-2 is not counted among them.
        assertEquals(3, DBQuestionnaireAnswer.getCustomerAnswers(DBQuestionnaireQuestion.Group.Booking, "uid-1", false).size());
        assertTrue(DBQuestionnaireAnswer.answersExist(DBQuestionnaireQuestion.Group.Booking, "uid-2"));
        // The existence check is keyed by both group and id: uid-2 answered in Booking but has
        // nothing in Walkin.
        assertFalse(DBQuestionnaireAnswer.answersExist(DBQuestionnaireQuestion.Group.Walkin, "uid-2"));
    }

    @Test
    public void productionItemsCarryTheAmountOneUnitOfTheProductNeeds() {
        DBProductionItem dough = new DBProductionItem();
        dough.id = 7;
        dough.productionItemName = "Dough";
        dough.saveWithoutRelations();
        DBProductionItem removed = new DBProductionItem();
        removed.id = 8;
        removed.isDeleted = true;
        removed.saveWithoutRelations();
        // Each pair is a production item id and the quantity of that item that product 100 uses.
        for (int[] map : new int[][]{{7, 2}, {8, 1}}) {
            DBProductionItemProductMap productMap = new DBProductionItemProductMap();
            productMap.productionItemId = map[0];
            productMap.productId = 100;
            productMap.quantity = (double) map[1];
            productMap.saveWithoutRelations();
        }

        List<DBProductionItem> items = DBProductionItemProductMap.getProductionItemsForProduct(100);
        // Item 8 is deleted, so only the dough comes back, carrying its map quantity of 2 as
        // totalQuantity. Product 101 has no map rows and returns an empty list.
        assertEquals(1, items.size());
        assertEquals(2.0, items.get(0).totalQuantity, 0.0);
        assertTrue(DBProductionItem.exists());
        assertTrue(DBProductionItemProductMap.getProductionItemsForProduct(101).isEmpty());
    }

    /**
     * Saves one field row for a layout, where state is the raw value the field's visibility and
     * barcode getters read.
     */
    private static void designerField(DBReceiptDesignerSettings.ReceiptDesignerType type, DBReceiptDesignerSettings.ReceiptFieldType field, int state, int order) {
        DBReceiptDesignerSettings row = new DBReceiptDesignerSettings();
        row.receiptTypeId = type.getId();
        row.fieldTypeId = field.getId();
        row.state = state;
        row.displayOrder = order;
        row.saveWithoutRelations();
    }

    @Test
    public void theReceiptDesignerListsEachLayoutsFieldsInOrderWithTheirState() {
        designerField(DBReceiptDesignerSettings.ReceiptDesignerType.RECEIPT, DBReceiptDesignerSettings.ReceiptFieldType.OrderBarcode, 2, 2);
        designerField(DBReceiptDesignerSettings.ReceiptDesignerType.RECEIPT, DBReceiptDesignerSettings.ReceiptFieldType.ItemSku, 0, 1);
        designerField(DBReceiptDesignerSettings.ReceiptDesignerType.SHIFT_REPORT, DBReceiptDesignerSettings.ReceiptFieldType.Tips, 1, 1);

        List<DBReceiptDesignerSettings> receipt = DBReceiptDesignerSettings.getReceiptDesignerSettings(DBReceiptDesignerSettings.ReceiptDesignerType.RECEIPT);
        // The shift report row is left out. ItemSku, with order 1, comes before OrderBarcode, with
        // order 2, even though it was saved second. The barcode row's state of 2 reads back as
        // Qrcode.
        assertEquals(2, receipt.size());
        assertEquals(DBReceiptDesignerSettings.ReceiptFieldType.ItemSku, receipt.get(0).getFieldType());
        assertFalse("state 0 hides the field", receipt.get(0).isVisible());
        assertEquals(DBReceiptDesignerSettings.BarcodeState.Qrcode, receipt.get(1).getBarcodeState());

        // The Cashier row is saved after the first read, so the list stays at two entries until
        // resetCache is called.
        designerField(DBReceiptDesignerSettings.ReceiptDesignerType.RECEIPT, DBReceiptDesignerSettings.ReceiptFieldType.Cashier, 1, 3);
        assertEquals("cached", 2, DBReceiptDesignerSettings.getReceiptDesignerSettings(DBReceiptDesignerSettings.ReceiptDesignerType.RECEIPT).size());
        DBReceiptDesignerSettings.resetCache();
        assertEquals(3, DBReceiptDesignerSettings.getReceiptDesignerSettings(DBReceiptDesignerSettings.ReceiptDesignerType.RECEIPT).size());
    }
}
