/*
 * Implements a JSON protocol for syncing data between devices on a local network. On send, message
 * classes write entities into JSON; on receive, they write the arrived records into the local
 * ActiveAndroid database and announce the changes through broadcast intents. Every message reports
 * this protocol's version and the device's user-defined name through LocalSyncProtocolMessage.
 * Company-related messages stamp the current company id when sent and refuse, already in their
 * receiving constructor, any message carrying another company's id. List messages share one
 * "objects" array and collect the entities they replaced so a caller can read them after
 * onReceive. Orders take the longest path: each arrived order is filtered, then saved with its
 * child records inside one transaction, and an arrival intent is broadcast for it.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.common.base.Objects;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

public class LocalSyncProtocol extends ICCommunicationProtocol {

	//region LocalSyncProtocol
	private static final int PROTOCOL_VERSION = 32;

	/**
	 * Action of the per-order intent sent by broadcastLocalSyncOrderReceived; the four keys below
	 * name its extras: mobile id, order source id, whether a finalized local copy already existed
	 * (true) or the order was just saved (false), and the raw JSON of the arrived order.
	 */
	public static final String LOCAL_SYNC_ORDER_DID_ARRIVE = "LOCAL_SYNC_ORDER_DID_ARRIVE";

	public static final String LOCAL_SYNC_ORDER_MID_KEY = "LOCAL_SYNC_ORDER_MID_KEY";
	public static final String LOCAL_SYNC_ORDER_SOURCE_ID_KEY = "LOCAL_SYNC_ORDER_SOURCE_ID_KEY";
	public static final String LOCAL_SYNC_ORDER_EXISTS_KEY = "LOCAL_SYNC_ORDER_EXISTS_KEY";
	public static final String LOCAL_SYNC_ORDER_RAW_KEY = "LOCAL_SYNC_ORDER_RAW_KEY";

	/**
	 * Handed to the base class through getProtocolVersionErrorEventName.
	 */
	public static final String PROTOCOL_VERSION_ERROR_EVENT = "LS_PROTOCOL_VERSION_ERROR_EVENT";

	/**
	 * Helper method. Creates ObjectListMessage prepared to be sent.
	 */
	public static ObjectListMessage createMessageForEntityList(List<SyncableEntity> objectList) throws Exception {
		// The message type is chosen from the first element only, so a list of [walk-in customer,
		// order] becomes a CheckInListMessage; an empty list or a first element of any other type
		// throws.
		if (objectList.isEmpty()) {
			throw new Exception("Entity list is empty");
		} else {
			SyncableEntity item = objectList.get(0);
			if (item instanceof DBWalkInCustomer) {
				return new CheckInListMessage(objectList);
			} else if (item instanceof DBOrder) {
				return new OrderOnHoldListMessage(objectList);
			} else if (item instanceof DBRestaurantObject) {
				return new RestaurantTablesListMessage(objectList);
			} else {
				throw new Exception("Entity type is not supported");
			}
		}
	}

	//endregion

	//region HandshakeMessage

	public static class HandshakeMessage extends LocalSyncProtocolMessage {

		/**
		 * The empty constructor builds a message to send; the String constructor parses a received
		 * one, the same pairing used by every message class below.
		 */
		public HandshakeMessage() {}

		public HandshakeMessage(String message) throws JSONException {
			super(message);
		}
	}

	//endregion

	// region Sub classes

	static abstract class LocalSyncProtocolMessage extends ICProtocolMessage {

		public LocalSyncProtocolMessage() {}

		public LocalSyncProtocolMessage(String message) throws JSONException {
			super(message);
		}

		/**
		 * Every subclass inherits this version, so all local sync messages share one version
		 * number.
		 */
		@Override
		protected int getProtocolVersion() {
			return PROTOCOL_VERSION;
		}

		@Override
		protected String getProtocolVersionErrorEventName() {
			return PROTOCOL_VERSION_ERROR_EVENT;
		}

		@Override
		protected String getDeviceName() {
			// The sender identifies itself by the name the user gave the device.
			return ICDevice.getUserDefinedName();
		}
	}

	/**
	 * Custom protocol message class, designed to control correct company context in local sync messages
	 */
	static abstract class CompanyRelatedLocalSyncMessage extends LocalSyncProtocolMessage {

		/**
		 * Written by onSend and checked by the receiving constructor; both sides compare it with
		 * UserSession's current company id.
		 */
		public static final String COMPANY_ID_FIELD_NAME = "companyId";

		CompanyRelatedLocalSyncMessage() {
			super();
		}

		CompanyRelatedLocalSyncMessage(String message) throws JSONException {
			super(message);
			// getInt throws when the field is missing, so a message without a company id is
			// rejected as well; e.g. a message with companyId 7 on a device whose current company
			// is 5 throws with "(7)" in the text.
			int messageCompanyId = getInt(COMPANY_ID_FIELD_NAME);
			if (messageCompanyId != UserSession.getInstance().getCurrentCompanyId()) {
				throw new JSONException(String.format("Message received has been sent from another company (%s)", messageCompanyId));
			}
		}

		@Override
		public void onSend() throws Exception {
			super.onSend();
			// Put after super.onSend, so the company id is in place on top of whatever the base
			// class writes.
			put(COMPANY_ID_FIELD_NAME, UserSession.getInstance().getCurrentCompanyId());
		}
	}

	public static class HelloMessage extends CompanyRelatedLocalSyncMessage {

		/**
		 * A hello message carries a Request name and an optional data payload of any
		 * JSON-compatible type.
		 */
		static final String REQUEST_FIELD_NAME = "request";
		static final String DATA_FIELD_NAME = "data";

		static final String ORDER_LOCK_ORDER_MID_KEY = "mid";
		static final String ORDER_LOCK_DEVICE_KEY = "device";

		HelloMessage() {}

		public HelloMessage(String message) throws JSONException {
			super(message);
		}

		/**
		 * Set by the sender before onSend; on receive it is filled only when the "data" key is
		 * present and otherwise stays null.
		 */
		Object data;

		public Object getData() {
			return this.data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public Request getRequest() throws JSONException {
			// getString throws when the field is missing, and Request.valueOf throws
			// IllegalArgumentException for a name not in the enum.
			String value = getString(REQUEST_FIELD_NAME);
			return Request.valueOf(value);
		}

		public void setRequest(Request request) throws JSONException {
			put(REQUEST_FIELD_NAME, request.name());
		}

		@Override
		public void onSend() throws Exception {
			super.onSend();

			Object data = getData();
			// A null payload leaves the key out entirely, which the receiver's has check relies
			// on.
			if (data != null) {
				put(DATA_FIELD_NAME, data);
			}
		}

		@Override
		public void onReceive() throws Exception {
			super.onReceive();

			if (has(DATA_FIELD_NAME)) {
				data = get(DATA_FIELD_NAME);
			}
		}

		public enum Request {
			ListOfServerObjects,
			ChangesFromClient,
			OrderLock,
			OrderUnlock,
			CheckForCustomersAppointments,
			EmployeeWaitTime
		}
	}

	/**
	 * Reply to an order lock request: the order's mobile id, whether the lock is granted, and a
	 * text message.
	 */
	public static class OrderLockResponseMessage extends CompanyRelatedLocalSyncMessage {

		static final String ORDER_MID_FIELD_NAME = "orderMid";
		static final String LOCK_ALLOWED_FIELD_NAME = "isLockAllowed";
		static final String MESSAGE_FIELD_NAME = "message";

		@Getter Long orderMid;
		@Getter boolean isLockAllowed;
		@Getter String message;

		/**
		 * Sending constructor; the values are only written into JSON in onSend.
		 */
		public OrderLockResponseMessage(Long orderMid, boolean isLockAllowed, String message) {
			this.orderMid = orderMid;
			this.isLockAllowed = isLockAllowed;
			this.message = message;
		}

		public OrderLockResponseMessage(String message) throws JSONException {
			super(message);
		}

		@Override
		public void onSend() throws Exception {
			super.onSend();

			put(ORDER_MID_FIELD_NAME, orderMid);
			put(LOCK_ALLOWED_FIELD_NAME, isLockAllowed);
			put(MESSAGE_FIELD_NAME, message);
		}

		@Override
		public void onReceive() throws Exception {
			super.onReceive();

			// getLong, getBoolean and getString throw JSONException when the field is missing,
			// failing the whole receive.
			orderMid = getLong(ORDER_MID_FIELD_NAME);
			isLockAllowed = getBoolean(LOCK_ALLOWED_FIELD_NAME);
			message = getString(MESSAGE_FIELD_NAME);
		}
	}

	/**
	 * Not company-related: receiving it is what sets the current company, so the receiver cannot
	 * yet check a company id against it.
	 */
	public static class SettingsMessage extends LocalSyncProtocolMessage {

		protected static final String SESSION_KEY = "SESSION_KEY";
		protected static final String COMPANY_ENTITY_KEY = "company";
		protected static final String WALK_IN_ENTITY_KEY = "walkin";
		public static final String SERVICE_PROVIDERS_KEY = "SERVICE_PROVIDERS";
		public static final String SERVICES_KEY = "SERVICES_KEY";
		public static final String EMPLOYEE_SCHEDULES_KEY = "EMPLOYEE_SCHEDULES_KEY";
		public static final String EMPLOYEE_KEY = "employeeKey";

		public SettingsMessage() {}

		public SettingsMessage(String message) throws JSONException {
			super(message);
		}

		/**
		 * Every argument is optional; null entities are left out of the message, and the three
		 * lists are written under their own keys by serializeEntities.
		 */
		public SettingsMessage(DBCompany company,
							   DBWalkIn walkIn,
							   String sessionKey,
							   DBEmployee employee,
							   List<DBEmployee> providers,
							   List<DBEmployeeSchedule> employeeSchedules,
							   List<DBProductService> services) throws JSONException {
			if (sessionKey != null) {
				put(SESSION_KEY, sessionKey);
			}
			if (company != null) {
				put(COMPANY_ENTITY_KEY, new JSONObject(company.toMapRepresentation()));
			}
			if (walkIn != null) {
				put(WALK_IN_ENTITY_KEY, new JSONObject(walkIn.toMapRepresentation()));
			}
			if (employee != null) {
				put(EMPLOYEE_KEY, new JSONObject(employee.toMapRepresentation()));
			}
			serializeEntities(SERVICE_PROVIDERS_KEY, providers);
			serializeEntities(SERVICES_KEY, services);
			serializeEntities(EMPLOYEE_SCHEDULES_KEY, employeeSchedules);
			LogManager.log("SettingsMessage created: session %s", sessionKey);
		}

		/**
		 * Runs on the main thread (see onReceive). It switches the session if needed, sets the
		 * company first so its id is current before the other entities are replaced, then replaces
		 * providers, schedules and services, and sets the current employee last. Each step has its
		 * own try, so one failure is only logged and the later steps still run.
		 */
		protected void processData() {
			String sessionKey = optString(SESSION_KEY);
			LogManager.log("SettingsMessage received: session %s", sessionKey);

			// A new session needs a non-empty key that differs from the current one; e.g. incoming
			// "abc" with current "abc", or an empty incoming key, keeps the session as it is.
			boolean newSession = !TextUtils.isEmpty(sessionKey) && !Objects.equal(UserSession.getInstance().getSessionKey(), sessionKey);
			if (newSession) {
				// An open session is closed before the new key is opened, so only one session is
				// open at a time.
				if (UserSession.getInstance().isOpened()) {
					UserSession.getInstance().close();
				}

				UserSession.getInstance().open(sessionKey);
			}

			JSONObject companyJson = null;
			JSONObject walkInJson = null;
			JSONObject employeeJson = null;

			try {
				// The company was put as a nested JSONObject; optString returns its JSON text,
				// which is parsed again here. The same holds for the walk-in and employee blocks
				// below.
				String companyString = optString(COMPANY_ENTITY_KEY);
				if (!TextUtils.isEmpty(companyString)) {
					companyJson = new JSONObject(companyString);
				}
			} catch (JSONException e) {
				LogManager.log(e);
			}

			try {
				String walkInString = optString(WALK_IN_ENTITY_KEY);
				if (!TextUtils.isEmpty(walkInString)) {
					walkInJson = new JSONObject(walkInString);
				}
			} catch (JSONException e) {
				LogManager.log(e);
			}

			try {
				String employeeString = optString(EMPLOYEE_KEY);
				if (!TextUtils.isEmpty(employeeString)) {
					employeeJson = new JSONObject(employeeString);
				}
			} catch (JSONException e) {
				LogManager.log(e);
			}

			final JSONObject finalCompanyJson = companyJson;
			final JSONObject finalWalkInJson = walkInJson;
			final JSONObject finalEmployeeJson = employeeJson;

			if (finalCompanyJson != null) {
				try {
					// optInt returns 0 when "id" is missing. The id is set as current before the
					// company row is replaced.
					Integer companyId = finalCompanyJson.optInt("id");
					UserSession.getInstance().setCurrentCompanyId(companyId);
					SyncableEntity.replaceFromJSON(DBCompany.class, finalCompanyJson);
				} catch (Exception e) {
					LogManager.log(e);
				}
			}

			if (finalWalkInJson != null) {
				try {
					SyncableEntity.replaceFromJSON(DBWalkIn.class, finalWalkInJson);
				} catch (Exception e) {
					LogManager.log(e);
				}
			}

			try {
				// Each list gets its own try, so a broken provider list does not stop schedules or
				// services from being stored.
				parseEntitiesList(SERVICE_PROVIDERS_KEY, DBEmployee.class, newSession);
			} catch (Exception e) {
				LogManager.log(e);
			}

			try {
				parseEntitiesList(EMPLOYEE_SCHEDULES_KEY, DBEmployeeSchedule.class, newSession);
			} catch (Exception e) {
				LogManager.log(e);
			}

			try {
				parseEntitiesList(SERVICES_KEY, DBProductService.class, newSession);
			} catch (Exception e) {
				LogManager.log(e);
			}

			if (finalEmployeeJson != null) {
				try {
					DBEmployee employee = SyncableEntity.replaceFromJSON(DBEmployee.class, finalEmployeeJson);
					// The employee replaced from the message becomes the session's current user.
					UserSession.getInstance().setCurrentUserId(employee.id);
				} catch (Exception e) {
					LogManager.log(e);
				}
			}

			// Change broadcasts are sent only for the company and the walk-in, and only after
			// every entity has been processed.
			if (finalCompanyJson != null) {
				IntentBuilder.dataDidChange(DBCompany.class).broadcast();
			}

			if (finalWalkInJson != null) {
				IntentBuilder.dataDidChange(DBWalkIn.class).broadcast();
			}
		}

		@Override
		public void onReceive() throws Exception {
			super.onReceive();

			// Shared flag between the receiving thread and the main thread; it is used both as the
			// condition and as the monitor.
			final AtomicBoolean hasDataToProcess = new AtomicBoolean(true);

			// processData runs on the main looper, while the calling thread blocks below until it
			// finishes. Because of this wait, onReceive must not be called on the main thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						processData();
					} catch (Throwable ex) {
						// The flag is cleared before the throwable is rethrown on the main thread,
						// so the waiting thread still wakes up.
						synchronized (hasDataToProcess) {
							hasDataToProcess.set(false);
							hasDataToProcess.notify();
						}

						throw ex;
					}

					synchronized (hasDataToProcess) {
						hasDataToProcess.set(false);
						hasDataToProcess.notify();
					}
				}
			});

			synchronized (hasDataToProcess) {
				// The loop re-checks the flag after every wakeup. An interrupt is swallowed and
				// waiting simply continues.
				while (hasDataToProcess.get()) {
					try {
						hasDataToProcess.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	abstract static class ObjectListMessage extends CompanyRelatedLocalSyncMessage {

		/**
		 * Array key shared by every list message, both for serializing and for reading.
		 */
		static final String OBJECT_LIST_KEY = "objects";

		/**
		 * Filled by each subclass's onReceive with what it stored or removed; the getter returns
		 * this same list, not a copy.
		 */
		private List<SyncableEntity> mObjectListReplaced = new ArrayList<>();

		public ObjectListMessage() {
			super();
		}

		/**
		 * Wraps a single entity into a one-element list, so the receiver always sees an array.
		 */
		public ObjectListMessage(SyncableEntity item) throws JSONException {
			super();

			ArrayList<SyncableEntity> objectList = new ArrayList<>();
			objectList.add(item);

			serializeEntities(OBJECT_LIST_KEY, objectList);
		}

		public ObjectListMessage(String message) throws JSONException {
			super(message);
		}

		ObjectListMessage(List<? extends SyncableEntity> objectList) throws JSONException {
			super();
			serializeEntities(OBJECT_LIST_KEY, objectList);
		}

		List<SyncableEntity> getObjectListReplaced() {
			return mObjectListReplaced;
		}
	}

	// endregion

	//region CheckInListMessage

	public static class CheckInListMessage extends ObjectListMessage {

		public static final String APPOINTMENT_MOBILE_ID_KEY = "appointmentMId";

		/**
		 * Receiving path; a list sent from here reaches it through createMessageForEntityList.
		 */
		public CheckInListMessage(String message) throws JSONException {
			super(message);
		}

		CheckInListMessage(List<? extends SyncableEntity> objectList) throws JSONException {
			super(objectList);
		}

		@Override
        public void onReceive() throws Exception {
			super.onReceive();

            // getJSONArray throws when "objects" is missing, and empty objects in the array are
            // skipped.
            JSONArray jsonArray = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                if (itemObject.length() == 0) continue;

				// Missing or empty customer data throws, which stops processing of the rest of the
				// array.
				JSONObject customerJson = new JSONObject(itemObject.optString("customerData"));
				if (customerJson.length() == 0) {
					throw new Exception("No customer data in check-in object");
				} else {
					DBCustomer customer = new DBCustomer();
					customer.mapPropertyValuesFromJSON(customerJson);

					LogManager.log("Customer received in check-in: %s", customer);

					Long appointmentMId;
					// isNull is true both for a missing key and for JSON null, so either one gives
					// a null appointment mid; any other value is read with optLong.
					if (itemObject.isNull(APPOINTMENT_MOBILE_ID_KEY)) {
						appointmentMId = null;
					} else {
						appointmentMId = itemObject.optLong(APPOINTMENT_MOBILE_ID_KEY);
					}
					if (appointmentMId != null) {
						LogManager.log("AppointmentMId received in check-in: %d", appointmentMId);
					}

					// Earlier check-ins for this customer and appointment are deleted first and
					// reported in the replaced list together with the new one, so a caller sees
					// both the removed and the stored check-ins.
					List<DBWalkInCustomer> deletedCheckIns = DBWalkInCustomer.deleteCustomerCheckIns(customer, appointmentMId);
					getObjectListReplaced().addAll(deletedCheckIns);

					DBWalkInCustomer item = SyncableEntity.replaceFromJSON(DBWalkInCustomer.class, itemObject, false);
					LogManager.log("Check-in received: %s", item);

					getObjectListReplaced().add(item);
				}
			}

			// The broadcast depends on the array length, so it is sent even if every element was
			// an empty object.
			if (jsonArray.length() > 0) {
				IntentBuilder.dataDidChange(DBWalkInCustomer.class).broadcast();
			}
		}
	}

    //endregion

	//region RestaurantTablesListMessage

	public static class RestaurantTablesListMessage extends ObjectListMessage {

		public RestaurantTablesListMessage(String message) throws JSONException {
			super(message);
		}

		RestaurantTablesListMessage(List<? extends SyncableEntity> objectList) throws JSONException {
			super(objectList);
		}

		@Override
		public void onReceive() throws Exception {
			super.onReceive();

			JSONArray jsonArray = getJSONArray(OBJECT_LIST_KEY);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemObject = jsonArray.getJSONObject(i);
				if (itemObject.length() == 0) continue;

				// Each table row is replaced as a whole; unlike check-ins, nothing is deleted
				// beforehand.
				DBRestaurantObject item = SyncableEntity.replaceFromJSON(DBRestaurantObject.class, itemObject);
				LogManager.log("Restaurant table received: %s", itemObject);

				getObjectListReplaced().add(item);
			}

			if (jsonArray.length() > 0) {
			    IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
			}
		}
	}

	//endregion

	public static class OrderOnHoldListMessage extends ObjectListMessage {

		public OrderOnHoldListMessage(String message) throws JSONException {
			super(message);
		}

		OrderOnHoldListMessage(List<? extends SyncableEntity> objectList) throws JSONException {
			super(objectList);
		}

		/**
		 * The LinkedHashSet keeps each changed class once, in the order it was first changed, so
		 * saveObjects ends with one broadcast per class. It is cleared at the start of every
		 * saveObjects call.
		 */
		private LinkedHashSet<Class<? extends SyncableEntity>> mChangedDataClasses = new LinkedHashSet<>();

		@Override
		public void onReceive() throws Exception {
			super.onReceive();

			// Used for measurements and performance tests
			long startTimer = System.nanoTime();

			saveObjects();

			long endTime = System.nanoTime();
			// Nanoseconds are divided by 1e6 to get milliseconds, e.g. 250,000,000 ns gives 250
			// ms.
			long duration = (long)((endTime - startTimer) / 1e6);
			LogManager.log(String.format(Locale.US, "+++ Receiving time: %d ms", duration));
		}

		private void saveObjects() throws Exception {
			JSONArray jsonArray = getJSONArray(OBJECT_LIST_KEY);
			mChangedDataClasses.clear();

			LogManager.log("Receiving %d orders", jsonArray.length());

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemObject = jsonArray.getJSONObject(i);

				// Only applies on a client; the server keeps such orders.
				if (!LocalSyncManager.isServer() && !itemObject.has("customer") && itemObject.optInt("orderSourceId", 0) == DBOrder.OrderSource.SumupKiosk.getId()){
					// Clients skip SumUp kiosk orders that don't have a customer relation
					continue;
				}

				// optString gives an empty string and optLong gives 0 when the field is missing. A
				// matching temporary id means the same transaction is currently open on this
				// device.
				String tmpOrderID = itemObject.optString("temporaryOrderId");
				String currentOrderTmpId = Settings.getString("CURRENT_TRANSACTION_ID");
				Long orderMId = itemObject.optLong("mobileId");

				if (tmpOrderID.equals(currentOrderTmpId)) {
					LogManager.log("Order mid: %s, tmpid %s is currently editing, skipping arrived changes", orderMId, tmpOrderID);
					continue;
				}

				// While this device holds the lock on the order, its own version is kept
				DBEntityLock entityLock = DBEntityLock.getLockInfoForEntity(orderMId);
				if (entityLock != null && entityLock.isOwnedByThisDevice()) {
					LogManager.log("This device keeps the original version of order mid %d, skipping arrived changes", orderMId);
					continue;
				}

				// The local copy is looked up by mobile id; null means the order is new to this
				// device.
				DBOrder order = SyncableEntity.findByField(DBOrder.class, "mobileId", orderMId);
				LogManager.log("Order arrived, mId: %s", itemObject.optLong("mobileId"));

				if (order != null) {
					LogManager.log("Arrived order found: %s", order.getDebugDescription());
					// A finalized local order is never overwritten. It may only take the server id
					// and the refund quantities from the arrived data, then a broadcast with
					// orderExists true is sent.
					if (order.isFinalized()) {
						assignServerIdIfNeeded(order, itemObject);
						updateOrderRefundQuantityIfNeeded(itemObject.optJSONArray("items"));
						broadcastLocalSyncOrderReceived(order, true, itemObject.toString());
						LogManager.log("Order %s already finalized, skipping arrived changes", order);
						continue;
					}
				}

				// A temporary unsaved order is built only to read companyId before anything is
				// written.
				DBOrder arrivedOrder = new DBOrder();
				arrivedOrder.mapPropertyValuesFromJSON(itemObject);
				int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
				if (arrivedOrder.companyId != currentCompanyId) {
					// Orders of other companies are not saved
					LogManager.log("Order mid %s belongs to company %d, not applicable to current company %d, skipping", orderMId, arrivedOrder.companyId, currentCompanyId);
					continue;
				}

				// The order row is replaced first; its child records are then written inside the
				// transaction below.
				order = SyncableEntity.replaceFromJSON(DBOrder.class, itemObject, false);
				getObjectListReplaced().add(order);
				mChangedDataClasses.add(DBOrder.class);
				LogManager.log("Order received: %s", order.getDebugDescription());

				// endTransaction in the finally block commits only if setTransactionSuccessful was
				// reached. On an exception the order is taken out of the replaced list, gets no
				// arrival broadcast, and the loop moves on to the next order.
				ActiveAndroid.beginTransaction();
				try {
					saveArrivedOrder(itemObject, orderMId, order);

					ActiveAndroid.setTransactionSuccessful();
				} catch (Exception e) {
					LogManager.log(e);
					getObjectListReplaced().remove(order);
					continue;
				} finally {
					ActiveAndroid.endTransaction();
				}

				// Each saved order adds 100 ms to the time logged by onReceive, so ten saved
				// orders take at least one second.
				Thread.sleep(100);
				broadcastLocalSyncOrderReceived(order, false, itemObject.toString());
			}

			// One data-change broadcast per changed class, sent after all orders have been
			// handled.
			for (Class<? extends SyncableEntity> changedDataClass : mChangedDataClasses) {
				IntentBuilder.dataDidChange(changedDataClass).broadcast();
			}
		}

		private void saveArrivedOrder(JSONObject itemObject, Long orderMId, DBOrder order) throws Exception {
			// getJSONArray throws when "orderTaxes", "orderTips", "items" or "payments" is
			// missing, which rolls back the caller's transaction for this order.
			JSONArray orderTaxesJSONArray = itemObject.getJSONArray("orderTaxes");
			replaceOrderChildrenFromJSON(DBOrderTax.class, orderMId, orderTaxesJSONArray);
			JSONArray orderTipsJSONArray = itemObject.getJSONArray("orderTips");
			replaceOrderChildrenFromJSON(DBTip.class, orderMId, orderTipsJSONArray);

			// Existing items are kept to detect deleted item records later
			List<DBOrderItem> existingItems = new Select().from(DBOrderItem.class)
					.where("orderMobileId = ?", orderMId)
					.execute();

			JSONArray orderItemsJSONArray = itemObject.getJSONArray("items");
			if (orderItemsJSONArray.length() > 0) {
				mChangedDataClasses.add(DBOrderItem.class);
			}

			// Each arrived item is replaced and then taken out of existingItems, so the items left
			// over afterwards are the local ones the arrived order no longer contains.
			for (int j = 0; j < orderItemsJSONArray.length(); j++) {
				JSONObject orderItemObject = orderItemsJSONArray.getJSONObject(j);
				DBOrderItem orderItem = SyncableEntity.replaceFromJSON(DBOrderItem.class, orderItemObject, false);

				if (orderItemObject.has("orderDiscounts")) {
					JSONArray itemDiscountsJSONArray = orderItemObject.getJSONArray("orderDiscounts");
					LogManager.log("Order item discounts received: %d", itemDiscountsJSONArray.length());
					// Discounts are limited to this order and this item, so discounts of other
					// items of the same order are not touched.
					replaceOrderAndOrderItemChildrenFromJSON(DBOrderDiscount.class, orderMId,
							orderItem.mobileId, itemDiscountsJSONArray);
				}

				// Reloaded after the discounts are replaced, so the item's cached discounts match
				// the rows just written.
				orderItem.reloadOrderDiscounts();

				// The gift card is cleared first, so it's removed when the arrived item no longer has a "giftCard" key
				orderItem.setGiftCard(null);
				if (orderItemObject.has("giftCard")) {
					JSONObject orderItemGiftCardObject = orderItemObject.getJSONObject("giftCard");
					SyncableEntity.replaceFromJSON(DBGiftCard.class, orderItemGiftCardObject, false);
				}

				// Same logic as for the gift card
				orderItem.setMembershipActivation(null);
				if (orderItemObject.has("membershipActivation")) {
					JSONObject membershipActivationObject = orderItemObject.getJSONObject("membershipActivation");
					SyncableEntity.replaceFromJSON(DBMembershipActivation.class, membershipActivationObject, false);
				}

				// Modifiers are replaced the same way as discounts, then reloaded.
				if (orderItemObject.has("menuModifiers")) {
					JSONArray itemModifiersJSONArray = orderItemObject.getJSONArray("menuModifiers");
					replaceOrderAndOrderItemChildrenFromJSON(DBOrderItemMenuModifier.class, orderMId,
							orderItem.mobileId, itemModifiersJSONArray);
				}
				orderItem.reloadModifiers();

				if (orderItemObject.has("sentToKitchenInfo")) {
					// Only the most recent existing record is deleted, from both the database and
					// the cache, before the arrived one is stored.
					DBSentToKitchen sentToKitchenInfo = DBSentToKitchen.findMostRecentForOrderItem(orderItem);
					// Making sure that the existing entity doesn't have duplicates
					if (sentToKitchenInfo != null) {
						sentToKitchenInfo.deleteWithRelations();
						sentToKitchenInfo.removeFromCacheWithRelations();
					}

					JSONObject sentToKitchenInfoJSON = orderItemObject.getJSONObject("sentToKitchenInfo");
					SyncableEntity.replaceFromJSON(DBSentToKitchen.class, sentToKitchenInfoJSON, false);
				}
				if (orderItemObject.has("voidReports")) {
					JSONArray voidReportsJSONArray = orderItemObject.getJSONArray("voidReports");
					// Void reports are only added or replaced; the arrived data never deletes
					// local reports here.
					for (int k = 0; k < voidReportsJSONArray.length(); k++) {
						JSONObject nextReportObject = voidReportsJSONArray.getJSONObject(k);
						SyncableEntity.replaceFromJSON(DBVoidReport.class, nextReportObject, false);
					}
				}

				orderItem.reloadSignedWaivers();
				// Signed waivers are added or replaced one by one, like the void reports.
				if (orderItemObject.has("signedWaivers")) {
					JSONArray voidReportsJSONArray = orderItemObject.getJSONArray("signedWaivers");
					for (int k = 0; k < voidReportsJSONArray.length(); k++) {
						JSONObject nextReportObject = voidReportsJSONArray.getJSONObject(k);
						SyncableEntity.replaceFromJSON(DBSignedWaiver.class, nextReportObject, false);
					}
				}

				orderItem.reloadRefundDetails();
				if (orderItemObject.has("refundDetails")) {
					JSONObject itemRefundDetailsObject = orderItemObject.getJSONObject("refundDetails");
					SyncableEntity.replaceFromJSON(DBRefundDetails.class, itemRefundDetailsObject, false);
				}

				existingItems.remove(orderItem);
			}

			// Items still listed were not in the arrived order and are deleted together with their
			// relations.
			for (DBOrderItem removedItem : existingItems) {
				removedItem.deleteWithRelations();
			}

			LogManager.log("Order items received: %d", orderItemsJSONArray.length());

			JSONArray paymentsJSONArray = itemObject.getJSONArray("payments");
			// Payments go through the same replace-and-prune step as taxes and tips.
			replaceOrderChildrenFromJSON(DBPayment.class, orderMId, paymentsJSONArray);

			if (itemObject.has("creditCardToken")) {
				JSONObject creditCardTokenObject = itemObject.getJSONObject("creditCardToken");
				SyncableEntity.replaceFromJSON(DBCreditCardToken.class, creditCardTokenObject, false);
			}

			// Reloaded only after every child is saved, so the order's cached relations reflect
			// the new rows.
			order.reloadItems();
			order.reloadPayments();
			order.reloadOrderTaxes();
			order.reloadTips();
			order.reloadCreditCardToken();

			if (itemObject.has("customer")) {
				JSONObject customerObject = itemObject.getJSONObject("customer");
				// The customer is stored on every arriving order that carries one, inside the same
				// transaction.
				DBCustomer.replaceFromJSON(DBCustomer.class, customerObject, false);
			}

			// A finalized arrived order has its modified state cleared before it is saved.
			if (order.isFinalized()) {
				order.clearModifiedState();
			}
			// Relations are not saved again here, because each child was already written on its
			// own above.
			order.saveWithoutRelations();
		}

		/**
		 * Sent once for each order that was either skipped as already finalized or fully saved;
		 * orders skipped for any other reason get none.
		 */
		private void broadcastLocalSyncOrderReceived(DBOrder order, boolean orderExists, String rawOrderJson) {
			Intent intent = new Intent(LOCAL_SYNC_ORDER_DID_ARRIVE);
			intent.putExtra(LOCAL_SYNC_ORDER_MID_KEY, order.mobileId);
			intent.putExtra(LOCAL_SYNC_ORDER_SOURCE_ID_KEY, order.orderSourceId);
			intent.putExtra(LOCAL_SYNC_ORDER_EXISTS_KEY, orderExists);
			intent.putExtra(LOCAL_SYNC_ORDER_RAW_KEY, rawOrderJson);
			BroadcastManager.sendBroadcast(intent);
		}

		/**
		 * In some cases the order record on the local client side doesn't have an id,
		 * though it is in fact synced with the server, but on another device.
		 * To solve that problem we try to find an id in the arrived raw order data and assign it.
		 */
		private void assignServerIdIfNeeded(DBOrder order, JSONObject orderJSONObject) {
			// Nothing to do when the local order already has its server id.
			if (order.isSynced()) {
				return;
			}

			// optInt returns 0 when "id" is missing; isValidEntityId decides whether the value can
			// be used.
			int permanentId = orderJSONObject.optInt("id");
			if (!SyncableEntity.isValidEntityId(permanentId)) {
				return;
			}

			LogManager.log("Order mid: %s was synced on another device, assigning server id: %d", order.mobileId, permanentId);
			order.onPermanentIdAssigned(permanentId);
			order.saveWithoutRelations();
			// Adding DBOrder makes saveObjects send a change broadcast for orders at the end.
			mChangedDataClasses.add(DBOrder.class);
		}

		private void updateOrderRefundQuantityIfNeeded(JSONArray orderItemsJSONArray) throws JSONException {
			if (orderItemsJSONArray == null) {
				return;
			}

			for (int i = 0; i < orderItemsJSONArray.length(); i++) {
				JSONObject orderItemObject = orderItemsJSONArray.getJSONObject(i);
				// Only items whose customAttributes carry a positive refunded quantity are
				// considered; !(x > 0) also skips NaN.
				String customAttributes = orderItemObject.optString("customAttributes");

				if (TextUtils.isEmpty(customAttributes)) {
					continue;
				}

				DBOrderItem.OrderItemCustomAttributes orderItemCustomAttributes = DBOrderItem.OrderItemCustomAttributes.fromJson(customAttributes);
				double refundedQuantity = orderItemCustomAttributes.refundedQuantity;
				if (!(refundedQuantity > 0)) {
					continue;
				}

				// Items with no local copy are skipped, since nothing new is created on this path.
				DBOrderItem orderItem = SyncableEntity.findByMobileId(DBOrderItem.class, orderItemObject.optLong("mobileId"));
				if (orderItem == null) {
					continue;
				}

				Double existingRefundedQuantity = orderItem.getRefundedQuantity();
				// Saved only when the value differs, e.g. local 1.0 and arrived 2.0 becomes 2.0,
				// while an equal value writes nothing.
				if (existingRefundedQuantity.doubleValue() != refundedQuantity) {
					LogManager.log("Item %s refunded quantity updated from %s to %s", orderItem, existingRefundedQuantity, refundedQuantity);
					orderItem.setRefundedQuantity(refundedQuantity);
					orderItem.saveWithoutRelations();
				}
			}
		}

		/**
		 * Loads every local child of this class for the order, replaces each arrived child and
		 * takes it out of that list, then deletes what is left. An empty array therefore deletes
		 * all local children of the class, but no change broadcast is added for it.
		 */
		private void replaceOrderChildrenFromJSON(Class<? extends OrderChildObject> entityClass, Long orderMId,
												  JSONArray arrayJSONObject) throws Exception {
			String entityClassName = entityClass.getSimpleName();
			LogManager.log("%s objects received: %d", entityClassName, arrayJSONObject.length());

			// The query is limited to the order's mobile id, so children of other orders are never
			// pruned.
			List<OrderChildObject> existingChildEntities = new Select().from(entityClass)
					.where("orderMobileId = ?", orderMId)
					.execute();

			if (arrayJSONObject.length() > 0) {
				mChangedDataClasses.add(entityClass);
			}

			for (int i = 0; i < arrayJSONObject.length(); i++) {
				JSONObject itemObject = arrayJSONObject.getJSONObject(i);
				OrderChildObject item = SyncableEntity.replaceFromJSON(entityClass, itemObject, false);
				existingChildEntities.remove(item);
			}

			for (OrderChildObject removedChild : existingChildEntities) {
				removedChild.deleteWithRelations();
			}
		}

		/**
		 * Same replace-and-prune step as above, limited to one item of the order. Unlike
		 * replaceOrderChildrenFromJSON, it does not add its class to mChangedDataClasses.
		 */
		private void replaceOrderAndOrderItemChildrenFromJSON(
				Class<? extends OrderAndOrderItemChildObject> entityClass, Long orderMId,
				Long orderItemMId, JSONArray arrayJSONObject) throws Exception {
			String entityClassName = entityClass.getSimpleName();
			LogManager.log("%s objects received: %d", entityClassName, arrayJSONObject.length());

			List<OrderAndOrderItemChildObject> existingChildEntities = new Select().from(entityClass)
					.where("orderMobileId = ?", orderMId)
					.and("orderItemMobileId = ?", orderItemMId)
					.execute();

			for (int i = 0; i < arrayJSONObject.length(); i++) {
				JSONObject itemObject = arrayJSONObject.getJSONObject(i);
				OrderAndOrderItemChildObject item = SyncableEntity.replaceFromJSON(entityClass, itemObject, false);
				existingChildEntities.remove(item);
			}

			for (OrderAndOrderItemChildObject removedChild : existingChildEntities) {
				removedChild.deleteWithRelations();
			}
		}
	}

    /**
     * Order locks from another device; any existing lock row for the same entity mid is deleted
     * before the arrived lock is stored.
     */
    public static class EntityLockListMessage extends ObjectListMessage {

        public EntityLockListMessage(String message) throws JSONException {
            super(message);
        }

        EntityLockListMessage(List<? extends SyncableEntity> objectList) throws JSONException {
            super(objectList);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray jsonArray = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                if (itemObject.length() == 0) continue;

                // getLong throws when "entityMid" is missing, failing the rest of the list.
                long entityMId = itemObject.getLong("entityMid");
                new Delete().from(DBEntityLock.class)
                        .where("entityMid = ?", entityMId)
                        .execute();

                // After the delete above, this path leaves at most one lock row per entity mid.
                DBEntityLock entityLock = SyncableEntity.replaceFromJSON(DBEntityLock.class, itemObject);
                LogManager.log("Order lock received: %s", entityLock);

                getObjectListReplaced().add(entityLock);
            }
        }
    }

  /**
   * Appointments found for a customer are mapped into new DBBooking objects that are never saved;
   * they are only collected in the replaced list for the caller.
   */
  public static class CheckAppointmentsResponseMessage extends ObjectListMessage {

    public CheckAppointmentsResponseMessage(String message) throws JSONException {
      super(message);
    }

    CheckAppointmentsResponseMessage(List<? extends SyncableEntity> objectList) throws JSONException {
      super(objectList);
    }

    @Override
    public void onReceive() throws Exception {
      super.onReceive();

      JSONArray jsonArray = getJSONArray(OBJECT_LIST_KEY);
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject itemObject = jsonArray.getJSONObject(i);
        if (itemObject.length() == 0) continue;

        DBBooking booking = new DBBooking();
        booking.mapPropertyValuesFromJSON(itemObject);
        LogManager.log("Customer appointment received: %s", booking);

        getObjectListReplaced().add(booking);
      }
    }
  }

	/**
	 * Not company-related, so a wait time update is accepted whatever the sender's company id is.
	 */
	public static class QueueWaitTimeMessage extends LocalSyncProtocolMessage {

        public QueueWaitTimeMessage(String message) throws JSONException {
            super(message);
        }

		/**
		 * The per-check-in map is sent as a JSON string and only when it has entries; a null or
		 * empty map leaves the key out.
		 */
		public QueueWaitTimeMessage(long waitTime, Map<String, Long> checkInsWaitTime) throws JSONException {
			put(WAIT_TIME_KEY, waitTime);
			if (checkInsWaitTime != null && !checkInsWaitTime.isEmpty()) {
				put(CHECK_INS_WAIT_TIME, new JSONObject(checkInsWaitTime).toString());
			}
		}

		public static final String WAIT_TIME_UPDATE_ACTION = "WAIT_TIME_UPDATE_ACTION";

		public static final String WAIT_TIME_KEY = "WAIT_TIME_KEY";
        public static final String CHECK_INS_WAIT_TIME = "CHECK_INS_WAIT_TIME";

		@Override
		public void onReceive() throws Exception {
			super.onReceive();

			Intent intent = new Intent(WAIT_TIME_UPDATE_ACTION);
			// getLong throws when WAIT_TIME_KEY is missing, so no broadcast is sent in that case.
			long waitTime = getLong(WAIT_TIME_KEY);
			intent.putExtra(WAIT_TIME_KEY, waitTime);

            // Missing and JSON null both skip the extra, so receivers see it only when the sender
            // had entries.
            if (!isNull(CHECK_INS_WAIT_TIME)) {
                String checkInsWaitTime = getString(CHECK_INS_WAIT_TIME);
                intent.putExtra(CHECK_INS_WAIT_TIME, checkInsWaitTime);
            }

			BroadcastManager.sendBroadcast(intent);
		}

	}

	/**
	 * Replaces the whole stored set of form field settings with the arrived list.
	 */
	public static class SubContactFormFieldsMessage extends ObjectListMessage {

		public SubContactFormFieldsMessage(String message) throws JSONException {
			super(message);
		}

		public SubContactFormFieldsMessage(List<DBFormFieldSettings> fields) throws JSONException {
			super(fields);
		}

		@Override
		public void onReceive() throws Exception {
			super.onReceive();

			parseEntitiesList(OBJECT_LIST_KEY, DBFormFieldSettings.class);
		}

		/**
		 * A missing or null key leaves the table unchanged, while an empty array clears it. Every
		 * row of the class is deleted before the arrived ones are inserted, and an exception is
		 * only logged, so a failure partway through can leave the table only partly refilled.
		 */
		protected <T extends SyncableEntity> void parseEntitiesList(String key, Class<T> entityClass) {
			try {
				if (isNull(key)) return;
				JSONArray jsonArray = this.getJSONArray(key);
				if (jsonArray == null) return;

				new Delete().from(entityClass).execute();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject itemObject = jsonArray.getJSONObject(i);
					if (itemObject.length() == 0) continue;

					T entity = SyncableEntity.replaceFromJSON(entityClass, itemObject);
					LogManager.log("%s received: %s", entityClass.getName(), entity);
				}
			} catch (Exception ex) {
				LogManager.log(ex);
			}
		}
	}
}
