# Stand-in for the app's backend server (part of stubs/server): the calls that need logic, each
# computed from the stored data: login and sessions, device validation, employee checks, customer
# search, cash register, payments by house account, gift card and card, reports, messages.
import datetime
import json
import re
import urllib.parse
import uuid

import aes

try:
    from zoneinfo import ZoneInfo
except ImportError:  # pragma: no cover
    ZoneInfo = None

PASSWORD_KEY = "YOUR_PASSWORD_ENCRYPTION_KEY"
SESSION_KEY_KEY = "YOUR_SESSION_KEY_ENCRYPTION_KEY"
CARD_KEY = "ENCRYPTION_KEY_PLACEHOLDER"
CASH, CHECK = 1, 2
CARD_METHODS = {4, 5}
# the tenders' names on the X and Z reports, by payment method type id
METHOD_NAMES = {1: "Cash", 2: "Check / money order", 3: "Store credit", 4: "Outside payment", 5: "Credit / debit card",
                6: "Pay later", 8: "Gift card", 10: "Membership", 13: "Reward points"}
DATE_FORMAT = "%Y-%m-%d %H:%M:%S"


class ApiError(Exception):
    def __init__(self, code, message, data=None):
        super().__init__(message)
        self.code, self.message, self.data = code, message, data if data is not None else []


def _error(code, message):
    return ApiError(code, message)


def public(obj):
    return {k: v for k, v in obj.items() if not k.startswith("_")}


def as_int(value):
    try:
        return int(float(value))
    except (TypeError, ValueError):
        return None


def num(value):
    try:
        return float(value or 0)
    except (TypeError, ValueError):
        return 0.0


def now(company=None):
    tz = (company or {}).get("timeZone")
    try:
        return datetime.datetime.now(ZoneInfo(tz)) if tz and ZoneInfo else datetime.datetime.now()
    except Exception:
        return datetime.datetime.now()


def clear_password(value):
    value = str(value or "")
    return aes.decrypt_from_base64(value, PASSWORD_KEY) or value


def accessible_company_ids(store, employee_id):
    ids = [m.get("storeId") for m in store.find("employee/locations", employeeId=employee_id)
           if m.get("allowAccess") and not m.get("isDeleted")]
    return [c["id"] for c in store.find("locations") if c["id"] in ids and not c.get("isDeleted")]


def company_of(store, sess):
    return store.one("locations", id=sess["companyId"]) if sess else None


def employee_of_company(store, employee_id, company_id):
    emp = store.one("employees", id=employee_id)
    if emp is None or emp.get("isDeleted") or company_id not in accessible_company_ids(store, employee_id):
        return None
    return emp


def restrict(store, sess, coll, objs):
    """What the session may see of the entity collections that are not kept per company."""
    if coll == "locations":
        ids = accessible_company_ids(store, sess["employeeId"])
        return [o for o in objs if o["id"] in ids]
    if coll == "employee/locations":
        return [o for o in objs if o.get("employeeId") == sess["employeeId"] or o.get("storeId") == sess["companyId"]]
    if coll == "employees":
        return [o for o in objs if o.get("_company") is not None
                or sess["companyId"] in accessible_company_ids(store, o["id"])]
    return objs


def after_upload(store, sess, coll):
    # Stamps who sent new order rows (the shift report reads it); applies gift card lines; activates memberships;
    # applies prepaid package lines and marks bookings whose waivers are signed (customer_calls_after_upload).
    if coll in ("orders", "payments", "tips"):
        for o in store.coll(coll):
            o.setdefault("_employee", sess["employeeId"])
    if coll in ("orders", "orderitems", "giftcards"):
        apply_gift_card_items(store, sess)
    if coll in ("orders", "pos/memberships"):
        activate_memberships(store, sess)
    if coll in ("orders", "orderitems", "bookings"):
        customer_calls_after_upload(store, sess, coll)


# --- login and sessions -----------------------------------------------------------------------

def login(store, sess, p, body, headers):
    email = str(p.get("email") or "").strip().lower()
    emp = next((e for e in store.find("employees") if str(e.get("email") or "").lower() == email
                and not e.get("isDeleted")), None)
    if emp is None or not email or clear_password(p.get("password")) != emp.get("_password"):
        raise _error(20, "Invalid e-mail or password.")
    companies = [c for c in store.find("locations") if c["id"] in accessible_company_ids(store, emp["id"])]
    open_companies = [c for c in companies if not c.get("isLockedOut")]
    if not open_companies:
        raise _error(20, "This account is locked.")
    udid = p.get("udid")
    if udid:
        registered = False
        for c in open_companies:
            if store.one("_devices", udid=udid, companyId=c["id"]):
                registered = True
            elif len(store.find("_devices", companyId=c["id"])) < c.get("_maxDevices", 5):
                store.put("_devices", {"udid": udid, "companyId": c["id"], "isBlocked": False,
                                       "deviceName": p.get("deviceName")}, None)
                registered = True
        if not registered:
            raise _error(20, "The device limit of this account is reached.")
    key = uuid.uuid4().hex
    store.put("_sessions", {"key": key, "employeeId": emp["id"], "companyId": open_companies[0]["id"],
                            "udid": udid, "isOpen": True}, None)
    # The client keeps the key as the server hands it out and sends it decoded (getClearSessionKey).
    return {"sessionKey": aes.encrypt_to_base64(key, SESSION_KEY_KEY), "employeeId": emp["id"], "companyId": open_companies[0]["id"],
            "isReseller": False, "employee": public(emp), "locations": [public(c) for c in companies],
            "employeeLocations": [public(m) for m in store.find("employee/locations", employeeId=emp["id"])]}


def signup(store, sess, p, body, headers):
    if not re.match(r"[^@\s]+@[^@\s]+\.\w+$", str(p.get("email") or "")):
        raise _error(20, "Please enter a valid e-mail.")
    if any(str(e.get("email")).lower() == str(p["email"]).lower() for e in store.find("employees")):
        raise _error(20, "This e-mail is already registered.")
    req = store.put("_signups", {k: v for k, v in p.items() if k != "password"}, None)
    return {"id": req["id"]}


def close_session(store, sess, p, body, headers):
    store.touch(sess, isOpen=False)
    return {}


def switch_location(store, sess, p, body, headers):
    cid = int(p.get("companyId") or 0)
    company = store.one("locations", id=cid)
    if cid not in accessible_company_ids(store, sess["employeeId"]) or company.get("isLockedOut"):
        raise _error(20, "This location is not available.")
    store.touch(sess, companyId=cid)
    return {"companyId": cid}


def switch_user(store, sess, p, body, headers):
    emp = employee_of_company(store, int(p.get("employeeId") or 0), sess["companyId"])
    if emp is None:
        raise _error(20, "This employee can't work at this location.")
    store.touch(sess, currentEmployeeId=emp["id"])
    return {"employeeId": emp["id"]}


def has_permission(store, emp, permission_id):
    if emp.get("isCompanyAdmin") or emp.get("isAdmin"):
        return True
    maps = store.find("employee/accesspermissionmaps", accessPermissionId=emp.get("accessPermissionId"),
                      accessPermissionRuleId=permission_id)
    return any(m.get("allowAccess") and not m.get("isDeleted") for m in maps)


def validate_employee(store, sess, p, body, headers):
    email = str(p.get("email") or "").lower()
    emp = next((e for e in store.find("employees") if str(e.get("email") or "").lower() == email), None)
    if emp is None or clear_password(p.get("password")) != emp.get("_password") \
            or employee_of_company(store, emp["id"], sess["companyId"]) is None:
        raise _error(20, "Invalid e-mail or password.")
    if p.get("accessPermissionId") is not None and not has_permission(store, emp, int(p["accessPermissionId"])):
        raise _error(20, "This employee has no permission for this action.")
    return {"employeeId": emp["id"]}


def _version_tuple(text):
    return tuple(int(x) for x in re.findall(r"\d+", str(text or ""))[:4])


def validate_device(store, sess, p, body, headers):
    cid = int(p.get("companyId") or 0) or sess["companyId"]
    company = store.one("locations", id=cid)
    if company is None or company.get("isDeleted") or company.get("isLockedOut") \
            or employee_of_company(store, sess["employeeId"], cid) is None:
        raise _error(20, "This account is locked.")
    device = store.one("_devices", udid=p.get("udid"), companyId=cid)
    if not p.get("udid") or device is None or device.get("isBlocked"):
        raise _error(20, "This device is not registered for this account.")
    store.touch(sess, companyId=cid)
    store.touch(device, lastValidated=now().strftime(DATE_FORMAT), info=public(body) if isinstance(body, dict) else {})
    minimum = company.get("_minAppVersion")
    if minimum and _version_tuple(headers.get("AppVersion")) < _version_tuple(minimum):
        e = _error(40, "Please update the app to version %s." % minimum)
        e.data = {"updateInfo": company.get("_updateInfo") or {"fileName": "", "url": "", "versionName": minimum}}
        raise e
    data = {"companyTimeZone": company.get("timeZone") or "UTC",
            "companyTime": now(company).strftime(DATE_FORMAT)}
    if company.get("_updateInfo"):
        data["updateInfo"] = company["_updateInfo"]
    return data


def global_version(store, sess, p, body, headers):
    return store.version


# --- customers and messages -------------------------------------------------------------------

def _digits(text):
    return re.sub(r"\D", "", str(text or ""))


def customer_search(store, sess, p, body, headers):
    query = str(p.get("query") or "").strip().lower()
    kind = p.get("filterType")
    kind = None if kind in (None, "", "null", "-1") else int(kind)
    if len(query) < 1:
        raise _error(20, "Please enter what to search for.")

    def hit(c):
        name = " ".join(str(c.get(f) or "") for f in ("fullName", "firstName", "lastName")).lower()
        phones = [_digits(c.get("phone")), _digits(c.get("cellPhone"))]
        tests = {0: lambda: bool(_digits(query)) and any(_digits(query) in ph for ph in phones if ph),
                 1: lambda: query in name,
                 2: lambda: query in str(c.get("email") or "").lower(),
                 3: lambda: query == str(c.get("customerCode") or "").lower()}
        return tests[kind]() if kind in tests else any(t() for t in tests.values())

    found = [public(c) for c in store.find("customers", sess["companyId"]) if not c.get("isDeleted") and hit(c)]
    return found[:50]


def conversations(store, sess, p, body, headers):
    since = p.get("version")
    since = None if since in (None, "", "null") else int(since)
    convs = [dict(public(c), version=c["_v"]) for c in store.find("common/conversations", sess["companyId"])
             if since is None or c["_v"] > since]
    company = company_of(store, sess) or {}
    return {"conversations": convs, "allowSendSms": bool(company.get("_allowSendSms", True))}


def send_message(store, sess, p, body, headers):
    customer = store.one("customers", sess["companyId"], id=p.get("customerId"))
    if customer is None:
        raise _error(30, "Customer not found.")
    if not str(p.get("text") or "").strip() and not p.get("media"):
        return {"isMessageSent": False, "canForceSend": False, "error": "The message is empty."}
    conv = store.one("common/conversations", sess["companyId"], customerId=customer["id"])
    stamp = now(company_of(store, sess)).strftime(DATE_FORMAT)
    if conv is None:
        # the app reads a conversation's id as its customer's id
        conv = store.put("common/conversations", {"id": customer["id"], "customerId": customer["id"], "contactPhone": p.get("contact"),
                                                  "contactName": customer.get("fullName"), "unreadMessages": 0,
                                                  "pinned": False}, sess["companyId"])
    store.touch(conv, lastActivityDt=stamp)
    store.put("common/messages", {"customerId": customer["id"], "messageId": uuid.uuid4().hex, "text": p.get("text"),
                                  "isReceived": False, "messageType": "SMS", "createdTime": stamp, "modifiedTime": stamp,
                                  "date": stamp, "statusText": "Sent", "isMediaReady": True}, sess["companyId"])
    return {"isMessageSent": True, "isChatActive": False}


def messages(store, sess, p, body, headers):
    """ConversationMessageGetTask: the customer's conversation and its messages (startDt, endDt, lastN)."""
    conv = store.one("common/conversations", sess["companyId"], customerId=p.get("customerId"))
    msgs = [public(m) for m in store.find("common/messages", sess["companyId"], customerId=p.get("customerId"))
            if _in_period(m.get("createdTime"), str(p.get("startDt") or ""), str(p.get("endDt") or ""))]
    if p.get("lastN"):
        msgs = msgs[-int(p["lastN"]):]
    out = [dict(public(conv), version=conv["_v"])] if conv is not None else []
    customer = store.one("customers", sess["companyId"], id=p.get("customerId")) if conv is None else None
    if customer is not None:
        # a customer with no messages yet: the conversation the first message opens (see send_message)
        out = [{"id": customer["id"], "customerId": customer["id"], "contactName": customer.get("fullName"),
                "contactPhone": customer.get("cellPhone") or customer.get("phone"), "unreadMessages": 0, "pinned": False}]
    return {"remainingSmsQty": 100, "isChatOnline": False, "conversation": out, "messages": msgs}


# --- cash register ----------------------------------------------------------------------------

def _orders_of_register(store, sess, reg):
    return [o for o in store.find("orders", sess["companyId"]) if not o.get("isDeleted") and (
        (o.get("cashRegisterId") is not None and o.get("cashRegisterId") == reg["id"])
        or (o.get("cashRegisterMobileId") is not None and o.get("cashRegisterMobileId") == reg.get("mobileId")))]


def _children(store, sess, coll, orders):
    ids = {o["id"] for o in orders}
    mids = {o.get("mobileId") for o in orders if o.get("mobileId") is not None}
    return [c for c in store.find(coll, sess["companyId"]) if not c.get("isDeleted")
            and (c.get("orderId") in ids or c.get("orderMobileId") in mids)]


def _is_card(pay):
    return pay.get("paymentMethodId") in CARD_METHODS


def register_totals(store, sess, reg):
    """The same sums the client makes in DBCashRegister (method 1 cash, 2 cheque, 8 gift card,
    4 and 5 card; paymentStatusId 20 is a refund; drawer entries above 0 drops, below payouts)."""
    orders = [o for o in _orders_of_register(store, sess, reg) if o.get("finalizedDate") or o.get("id")]
    items = _children(store, sess, "orderitems", orders)
    pays = _children(store, sess, "payments", orders)
    amount = lambda x: -abs(num(x.get("paymentAmount"))) if x.get("paymentStatusId") == 20 else num(x.get("paymentAmount"))
    by_method = lambda *ids: sum(amount(x) for x in pays if x.get("paymentMethodId") in ids)
    entries = [num(e.get("amount")) for e in store.find("pos/drawerentries", sess["companyId"]) if not e.get("isDeleted") and (
        e.get("cashRegisterId") == reg["id"] or (reg.get("mobileId") and e.get("cashRegisterMobileId") == reg.get("mobileId")))]
    line = lambda i: num(i.get("price")) * num(i.get("quantity"))
    gift_items = [i for i in items if i.get("giftCardId") is not None or i.get("giftCardMobileId") is not None]
    breakdown = {}
    for x in pays:
        row = breakdown.setdefault(x.get("paymentMethodId"), {"paymentMethodId": x.get("paymentMethodId"),
                                                               "paymentMethod": METHOD_NAMES.get(x.get("paymentMethodId")),
                                                               "amount": 0.0, "overPaymentAmount": 0.0})
        row["amount"] = round(row["amount"] + amount(x), 2)
        row["overPaymentAmount"] = round(row["overPaymentAmount"] + num(x.get("overPaymentAmount")), 2)
    drops, payouts = sum(e for e in entries if e >= 0), abs(sum(e for e in entries if e < 0))
    t = {
        "ordersCount": len(orders),
        "salesSubTotal": sum(line(i) for i in items if num(i.get("quantity")) >= 0),
        "returnsSubTotal": abs(sum(line(i) for i in items if num(i.get("quantity")) < 0)),
        "ordersTax": sum(num(o.get("tax")) + num(o.get("taxes")) for o in orders),
        "ordersDiscount": sum(num(o.get("discount")) for o in orders),
        "ordersTips": sum(num(o.get("tips")) for o in orders),
        "giftCardsCount": len(gift_items), "giftCardsAmount": sum(num(i.get("total")) for i in gift_items),
        "cashTotal": by_method(CASH),
        "cashReturns": abs(sum(amount(x) for x in pays if x.get("paymentMethodId") == CASH and x.get("paymentStatusId") == 20)),
        "checkTotal": by_method(CHECK), "giftCardTotal": by_method(8), "creditCardTotal": by_method(4, 5),
        "convenienceFee": sum(num(x.get("overPaymentAmount")) for x in pays),
        "drawerEntries": drops - payouts, "drawerEntryDrops": drops, "drawerEntryPayouts": payouts,
    }
    t["expectedCashInDrawer"] = num(reg.get("startUpCash")) + t["cashTotal"] + t["drawerEntries"]
    t = {k: (round(v, 2) if isinstance(v, float) else v) for k, v in t.items()}
    return t, list(breakdown.values())


def _register(store, sess, p):
    rid = p.get("cashRegisterId")
    reg = store.one("pos/cashregisters", sess["companyId"], id=int(rid)) if rid not in (None, "", "null") else None
    if reg is None:
        raise _error(30, "The cash register was not found.")
    return reg


def register_open(store, sess, p, body, headers):
    company = company_of(store, sess)
    if p.get("cashRegisterId") not in (None, "", "null"):
        reg = _register(store, sess, p)
        if reg.get("closeDateTime"):
            raise _error(20, "This cash register is closed.")
    else:
        reg = store.put("pos/cashregisters", {"employeeId": sess["employeeId"], "companyId": sess["companyId"],
                                              "openDateTime": now(company).strftime(DATE_FORMAT),
                                              "startUpCash": num(p.get("startUpCash")),
                                              "startUpCashDenominations": p.get("startUpCashDenominations"),
                                              "deviceId": p.get("deviceId")}, sess["companyId"])
    return {"cashRegister": public(reg)}


def register_info(store, sess, p, body, headers):
    reg = _register(store, sess, p)
    totals, payments = register_totals(store, sess, reg)
    return {"cashRegister": dict(public(reg), payments=payments, **totals)}


def register_close(store, sess, p, body, headers):
    reg = _register(store, sess, p)
    if reg.get("closeDateTime"):
        raise _error(20, "This cash register is already closed.")
    totals, payments = register_totals(store, sess, reg)
    counted = num(p.get("drawerCount"))
    changes = dict(totals, closeDateTime=now(company_of(store, sess)).strftime(DATE_FORMAT),
                   closeEmployeeId=sess.get("currentEmployeeId") or sess["employeeId"], drawerCount=counted,
                   drawerCountDenominations=p.get("drawerCountDenominations"),
                   amountLeftInDrawer=num(p.get("amountLeftInDrawer")),
                   amountToDeposit=round(counted - num(p.get("amountLeftInDrawer")), 2),
                   cashError=round(counted - totals["expectedCashInDrawer"], 2))
    store.touch(reg, **changes)
    return {"cashRegister": dict(public(reg), payments=payments)}


# --- payments ---------------------------------------------------------------------------------

def _customer(store, sess, cid):
    customer = store.one("customers", sess["companyId"], id=cid) if cid is not None else None
    if customer is None or customer.get("isDeleted"):
        raise _error(30, "The customer was not found.")
    return customer


def _gift_card(store, sess, code=None, gid=None):
    cards = store.find("giftcards", sess["companyId"])
    return next((g for g in cards if not g.get("isDeleted") and (
        (code not in (None, "") and str(g.get("giftCardCode")) == str(code)) or (gid is not None and g["id"] == gid))), None)


WEB_BALANCES = {2: ("account", "remainingAmount", "Insufficient house account balance."),
                4: ("customer", "balance", "Insufficient store credit."),
                3: ("customer", "rewardPoints", "Not enough reward points."),
                1: ("giftcard", "remainingAmount", "Insufficient gift card balance."),
                8: ("giftcard", "remainingAmount", "Insufficient gift card balance."),  # 8: the Synergy gift card
                11: ("membership", "balance", "Insufficient membership balance.")}


def _reward_rate(store, sess):
    """What a reward point is worth in money: the store's loyalty program's exchangeRate (1 with none)."""
    program = next((l for l in store.find("common/loyaltyprograms", sess["companyId"]) if not l.get("isDeleted")), None)
    return num(program.get("exchangeRate")) if program and num(program.get("exchangeRate")) > 0 else 1.0


def credit_loan(store, sess, p, cancel):
    """Type 9 (CreditLoanPaymentFragment): the loan of the store's credit loan program for the order's customer;
    pos/payment/cancel voids the loan its transaction data names."""
    if cancel:
        loan = store.one("_creditloans", sess["companyId"],
                         id=as_int(json.loads((p.get("params") or {}).get("data") or "{}").get("loanId")))
        if loan is None or loan.get("isVoid"):
            raise _error(30, "The credit loan was not found.")
        store.touch(loan, isVoid=True)
        return {"amount": loan["amount"], "transactionData": json.dumps({"loanId": loan["id"], "isVoid": True})}
    customer = store.one("customers", sess["companyId"], id=p.get("customerId"))
    if customer is None or customer.get("isDeleted") or customer.get("isGuest"):  # an order with no customer has the guest
        raise _error(20, "A credit loan needs a customer on the order.")
    program = next((c for c in store.find("common/creditloanprograms", sess["companyId"])
                    if not c.get("isDeleted") and c.get("providerId")), None)
    if program is None:
        raise _error(20, "This store has no credit loan program.")
    amount = abs(num(p.get("amount")))
    loan = store.put("_creditloans", {"customerId": customer["id"], "programId": program["id"], "amount": amount,
                                      "isRefund": bool(p.get("isRefund")), "employeeId": sess["employeeId"]}, sess["companyId"])
    return {"amount": amount, "transactionData": json.dumps({"loanId": loan["id"], "programId": program["id"],
                                                             "customerId": customer["id"], "amount": amount})}


def payment_process(store, sess, p, body, headers, cancel=False):
    if as_int(p.get("type", p.get("Type"))) == 7:
        return synergy_points(store, sess, p, cancel)  # Synergy reward points (and their bonus, sent as `Type`)
    kind = int(p.get("type") or 0)
    if kind == 9:
        return credit_loan(store, sess, p, cancel)
    if kind not in WEB_BALANCES:
        raise _error(20, "This payment type is not served by this server.")
    owner_kind, field, short = WEB_BALANCES[kind]
    extra = p.get("params") or {}
    if owner_kind == "customer":
        owner = _customer(store, sess, p.get("customerId"))
    elif owner_kind == "membership":
        # a void sends back the payment's transaction data: [{membershipId: the row's id, amount}]
        owner = _membership(store, sess, json.loads(extra["data"])[0] if cancel and extra.get("data") else extra)
    elif owner_kind == "account":
        owner = _house_account(store, sess, _customer(store, sess, p.get("customerId")))
        if owner is None:
            raise _error(30, "This customer has no house account.")
    else:
        # a void sends back the payment's transaction data (the card's id inside)
        gid = json.loads(extra["data"]).get("id") if cancel and extra.get("data") else None
        owner = _gift_card(store, sess, code=extra.get("code"), gid=gid)
        if owner is None:
            raise _error(30, "The gift card was not found.")
    amount = abs(num(p.get("amount")))
    refund = bool(p.get("isRefund")) != cancel
    rate = _reward_rate(store, sess) if kind == 3 else 1.0  # reward points are kept in points, paid in money
    balance = round(num(owner.get(field)) * rate, 2)
    if not refund:
        if balance <= 0 or (balance < amount and not p.get("allowPartial")):
            raise _error(20, short)
        amount = min(amount, balance)
    balance = round(balance + amount if refund else balance - amount, 2)
    store.touch(owner, **{field: round(balance / rate, 2)})
    txn = store.put("_webpayments", {"type": kind, "ownerId": owner["id"], "amount": amount, "isRefund": refund,
                                     "employeeId": sess["employeeId"]}, sess["companyId"])
    if kind == 11:  # in the form DBMembershipInfo.updateMembershipBalances reads (the row found by id)
        return {"amount": amount, "transactionData": json.dumps([{"membershipId": owner["id"], "amount": amount}])}
    data = json.dumps({"transactionId": txn["id"], "type": kind, "id": owner["id"], "amount": amount,
                       "balance": balance})
    return {"amount": amount, "transactionData": data}


def payment_cancel(store, sess, p, body, headers):
    return payment_process(store, sess, p, body, headers, cancel=True)


def _house_account(store, sess, customer):
    """A house account is a gift card on the customer's cell phone number (PrepaidAccountHelper)."""
    phone = _digits(customer.get("cellPhone"))
    return next((g for g in store.find("giftcards", sess["companyId"]) if g.get("isHouseAccount")
                 and not g.get("isDeleted") and (g.get("customerId") == customer["id"]
                                                 or (phone and _digits(g.get("giftCardCode")) == phone))), None)


def house_account(store, sess, p, body, headers):
    """HouseAccountTask: operation 1 get, 2 create; the account is found by the cell phone."""
    phone = _digits(p.get("cellPhone"))
    customer = next((c for c in store.find("customers", sess["companyId"]) if not c.get("isDeleted")
                     and phone and _digits(c.get("cellPhone")) == phone), None)
    if customer is None:
        raise _error(30, "No customer has this cell phone number.")
    account = _house_account(store, sess, customer)
    if account is None and int(p.get("operation") or 1) == 2:
        account = store.put("giftcards", {"giftCardCode": phone, "customerId": customer["id"], "isHouseAccount": True,
                                          "name": "%s %s" % (p.get("firstName") or "", p.get("lastName") or ""),
                                          "email": p.get("email"), "amount": 0.0, "remainingAmount": 0.0,
                                          "isValidated": True, "_pin": p.get("pin")}, sess["companyId"])
    if account is None:
        raise _error(30, "This customer has no house account.")
    return {"houseAccount": public(account)}


def apply_gift_card_items(store, sess):
    """A finalized order's gift card lines load (or, negative, cash out) the card, once; a card sold on a new code is made."""
    orders = {o["id"]: o for o in store.find("orders", sess["companyId"])}
    by_mobile = {o.get("mobileId"): o for o in orders.values() if o.get("mobileId") is not None}
    for item in store.find("orderitems", sess["companyId"]):
        if item.get("_applied") or item.get("isDeleted") or (item.get("giftCardId") is None and item.get("giftCardMobileId") is None):
            continue
        order = orders.get(item.get("orderId")) or by_mobile.get(item.get("orderMobileId"))
        card = next((g for g in store.find("giftcards", sess["companyId"]) if g["id"] == item.get("giftCardId")
                     or (item.get("giftCardMobileId") is not None and g.get("mobileId") == item.get("giftCardMobileId"))), None)
        sold = item.get("giftCard") or {}
        card = card or _gift_card(store, sess, code=sold.get("giftCardCode"))  # a cash-out line holds a new mobileId
        if order is None or not order.get("finalizedDate") or order.get("isOnHold"):
            continue
        delta = num(item.get("price")) * num(item.get("quantity"))
        if card is None and delta > 0 and sold.get("giftCardCode"):  # a card sold on a new code: made empty, the delta loads it
            card = store.put("giftcards", dict({k: sold.get(k) for k in ("giftCardCode", "mobileId", "name", "email", "type")},
                                               amount=0.0, remainingAmount=0.0), sess["companyId"])
        if card is None:
            continue
        store.touch(card, remainingAmount=round(num(card.get("remainingAmount")) + delta, 2),
                    amount=round(num(card.get("amount")) + max(delta, 0), 2))
        item["_applied"] = True


def customer_account_number(store, sess, p, body, headers):
    """CustomerUpdateAccountNumberTask: a customer's new name or cell phone moves to the house account (its code is the cell phone)."""
    customer = _customer(store, sess, as_int(p.get("customerId")))
    for card in store.find("giftcards", sess["companyId"], customerId=customer["id"]):
        if card.get("isHouseAccount") and not card.get("isDeleted"):
            store.touch(card, giftCardCode=p.get("newCellPhone") or card.get("giftCardCode"), name=p.get("newName") or card.get("name"))
    return {}


def gift_card_balance(store, sess, p, body, headers):
    if isinstance(p.get("giftCards"), list):
        cards = [_gift_card(store, sess, gid=g) for g in p["giftCards"]]
        return [{"id": g["id"], "remainingAmount": num(g.get("remainingAmount"))} for g in cards if g]
    card = _gift_card(store, sess, code=p.get("code"))
    if card is None:
        return {"amount": 0, "transactionData": json.dumps({"id": 0, "giftCardCode": p.get("code")})}
    return {"amount": num(card.get("remainingAmount")), "transactionData": json.dumps(public(card))}


def bonus_balance(store, sess, p, body, headers):
    customer = _customer(store, sess, p.get("customerId"))
    field = "rewardPoints" if int(p.get("type") or 0) in (1, 3) else "balance"
    rate = _reward_rate(store, sess) if field == "rewardPoints" else 1.0  # rewards come and go as money
    amount = num(p.get("amount"))
    if num(customer.get(field)) * rate + amount < 0:
        raise _error(20, "The balance can't go below zero.")
    store.touch(customer, **{field: round(num(customer.get(field)) + amount / rate, 2)})
    log = store.put("_bonuslog", {"customerId": customer["id"], "field": field, "amount": amount,
                                  "_date": now(company_of(store, sess)).strftime(DATE_FORMAT)}, sess["companyId"])
    return {"currentAmount": round(customer[field] * rate, 2), "amount": amount, "transactionData": {"logId": log["id"]}}


def bonus_amounts(store, sess, p, body, headers):
    """GetBonusAmountTask: the amounts of the asked types (bits 1 rewards = points x the program's rate, 2 store credit, 4 deposit = house account)."""
    customer = _customer(store, sess, as_int(p.get("customerId")))
    types, account = as_int(p.get("types")) or 0, _house_account(store, sess, customer)
    amounts = {1: ("rewards", round(num(customer.get("rewardPoints")) * _reward_rate(store, sess), 2)), 2: ("storeCredit", num(customer.get("balance"))),
               4: ("deposit", num(account.get("remainingAmount")) if account else 0.0)}
    return dict(v for bit, v in amounts.items() if types & bit)


def _luhn(number):
    digits = [int(d) for d in number][::-1]
    return sum(d if i % 2 == 0 else (d * 2 - 9 if d > 4 else d * 2) for i, d in enumerate(digits)) % 10 == 0


def _card_clear(value):
    value = str(value or "")
    return aes.decrypt_from_base64(value, CARD_KEY) if value else ""


def card_payment(store, sess, p, body, headers):
    amount = abs(num(p.get("amount")))
    last4 = ""
    code = _card_clear(p.get("creditCardToken"))
    if p.get("creditCardId") not in (None, "", 0) or code:
        # A stored card by its id (PreselectedTokenPaymentFragment) or by its token (TokenPaymentFragment).
        token = store.one("pos/tokens", sess["companyId"], id=int(p["creditCardId"])) if p.get("creditCardId") \
            else next((t for t in store.find("pos/tokens", sess["companyId"]) if t.get("token") == code), None)
        if token is None or token.get("isDeleted") or (p.get("customerId") and token.get("customerId") != p.get("customerId")):
            raise _error(20, "The card on file was not found.")
        last4 = str(token.get("maskedCard") or token.get("lastFourDigits") or "")[-4:]
    else:
        number = _digits(_card_clear(p.get("creditCardNumber")))
        if not 12 <= len(number) <= 19 or not _luhn(number):
            raise _error(20, "The card was declined.")
        expiry = str(p.get("expirationDate") or "")
        if expiry and expiry[:7] < now().strftime("%Y-%m"):
            raise _error(20, "The card has expired.")
        last4 = number[-4:]
    if amount <= 0:
        raise _error(20, "The amount must be above zero.")
    txn = store.put("_cardtransactions", {"transactionId": uuid.uuid4().hex, "amount": amount, "last4": last4,
                                          "isRefund": bool(p.get("isRefund")), "isVoid": False,
                                          "temporaryOrderId": p.get("temporaryOrderId")}, sess["companyId"])
    company = company_of(store, sess) or {}
    return {"amount": amount, "creditCardProviderId": company.get("creditCardProvider") or 0,
            "externalTransactionData": json.dumps({"transactionId": txn["transactionId"], "last4": last4,
                                                   "amount": amount, "approvalCode": "%06d" % txn["id"]})}


def web_form(store, sess, p, body, headers):
    """GetWebPaymentFragmentUrlTask: the address of the card entry page (a step: its url has a token)."""
    customer = _customer(store, sess, p.get("customerId"))
    form = store.put("_webforms", {"customerId": customer["id"], "operation": p.get("operation"),
                                   "amount": num(p.get("amount"))}, sess["companyId"])
    return {"url": "http://%s/backoffice/webform?token=%s" % (headers.get("Host"), form["id"])}


def web_form_submit(store, sess, p, body, headers):
    """The card entry page's post {token, cardNumber, expirationDate}: a SAVE keeps the card as the
    customer's card on file (pos/tokens, the company's tokenization provider); a SALE charges the
    form's amount and logs it (pos/payment/log); -> the page it ends on."""
    form = store.one("_webforms", None, id=as_int(p.get("token")))
    number = _digits(p.get("cardNumber"))
    sale = form is not None and form.get("operation") == "SALE"
    end = "http://%s/backoffice/%s?success=%s" % (headers.get("Host"), "payment/completed" if sale else "webform", "%s")
    if form is None or form.get("done") or not 12 <= len(number) <= 19 or not _luhn(number):
        return {"url": end % "false" + "&message=" + urllib.parse.quote("The card was declined.")}
    company = store.one("locations", id=form["_company"]) or {}
    store.touch(form, done=True)
    if sale:
        amount = form["amount"]
        txn = store.put("_cardtransactions", {"transactionId": uuid.uuid4().hex, "amount": abs(amount), "last4": number[-4:],
                                              "isRefund": amount < 0, "isVoid": False}, form["_company"])
        # the transaction data in the form of the company's web form provider (TSYS)
        data = {"transactionId": txn["transactionId"], "transactionID": txn["transactionId"], "authCode": "%06d" % txn["id"],
                "maskedCardNumber": "*" * (len(number) - 4) + number[-4:], "transactionAmount": "%.2f" % abs(amount),
                "cardType": {"4": "Visa", "5": "MasterCard", "3": "Amex"}.get(number[0], "Card"), "status": "PASS",
                "responseMessage": "Approved", "transactionType": "Return" if amount < 0 else "Sale"}
        log = store.put("_paymentlogs", {"amount": amount, "paymentMethodId": 5, "transactionData": json.dumps(data),
                                         "providerId": company.get("tokenizationCreditCardProvider") or 0}, form["_company"])
        return {"url": end % "true" + "&transactionLogId=%s" % log["id"]}
    store.put("pos/tokens", {"customerId": form["customerId"], "cardType": {"4": "Visa", "5": "MasterCard", "3": "Amex"}.get(number[0], "Card"),
                             "maskedCard": "*" * (len(number) - 4) + number[-4:], "token": "tok_" + uuid.uuid4().hex,
                             "expirationDate": str(p.get("expirationDate") or ""), "creationDate": now(company).strftime(DATE_FORMAT),
                             "creditCardProviderId": company.get("tokenizationCreditCardProvider") or 0}, form["_company"])
    return {"url": end % "true"}


def payment_log(store, sess, p, body, headers):
    """GetPaymentLogTask: the log of a card payment taken on the web form."""
    log = store.one("_paymentlogs", sess["companyId"], id=as_int(p.get("transactionLogId")))
    if log is None:
        raise _error(30, "The payment log was not found.")
    return {k: log[k] for k in ("id", "amount", "paymentMethodId", "providerId", "transactionData")}


def _card_txn(store, sess, p):
    ref = None
    try:
        ref = json.loads(p.get("externalTransactionData") or "{}").get("transactionId")
    except (ValueError, AttributeError):
        pass
    ref = ref or _card_clear(p.get("transactionId")) or p.get("transactionId")
    for t in store.find("_cardtransactions", sess["companyId"]):
        if (ref and t["transactionId"] == ref) or (not ref and p.get("temporaryOrderId") and
                                                   t.get("temporaryOrderId") == p.get("temporaryOrderId")):
            return t
    raise _error(30, "The card transaction was not found.")


def card_void(store, sess, p, body, headers):
    t = _card_txn(store, sess, p)
    if t["isVoid"]:
        raise _error(20, "The card payment is already voided.")
    store.touch(t, isVoid=True)
    return {"amount": t["amount"], "externalTransactionData": json.dumps(
        {"transactionId": t["transactionId"], "last4": t["last4"], "amount": t["amount"], "isVoid": True})}


def card_status(store, sess, p, body, headers):
    t = _card_txn(store, sess, p)
    return {"externalTransactionData": json.dumps({"transactionId": t["transactionId"], "last4": t["last4"],
                                                   "amount": t["amount"], "isVoid": t["isVoid"]})}


# --- reports ----------------------------------------------------------------------------------

def _in_period(date, start, end):
    date = str(date or "")
    return bool(date) and (not start or date >= start) and (not end or date <= end)


def shift_report(store, sess, p, body, headers):
    emp_id = int(p.get("employeeId") or 0)
    emp = store.one("employees", id=emp_id)
    if emp is None:
        raise _error(30, "The employee was not found.")
    start, end = str(p.get("shiftStartDate") or ""), str(p.get("shiftEndDate") or "")
    orders = [o for o in store.find("orders", sess["companyId"]) if not o.get("isDeleted") and not o.get("isOnHold")
              and (o.get("salesPersonId") or o.get("_employee")) == emp_id and _in_period(o.get("createdOn"), start, end)]
    items = _children(store, sess, "orderitems", orders)
    pays = [x for x in _children(store, sess, "payments", orders) if not x.get("isVoid")]
    paid = lambda x: -abs(num(x.get("paymentAmount"))) if x.get("paymentStatusId") == 20 else num(x.get("paymentAmount"))
    item_total = lambda i: num(i.get("subtotalExclTax")) or num(i.get("price")) * num(i.get("quantity"))
    tips = [t for t in store.find("tips", sess["companyId"]) if t.get("employeeId") == emp_id
            and not t.get("isDeleted") and _in_period(t.get("createdOn"), start, end)]
    tipoffs = [t for t in store.find("reports/tipoffs", sess["companyId"]) if t.get("employeeId") == emp_id
               and _in_period(t.get("shiftEndDate"), start, end or "9999")]
    minutes = 0
    for c in store.find("employee/timeclocks", sess["companyId"], employeeId=emp_id):
        if c.get("isDeleted") or not _in_period(c.get("timeIn"), start, end):
            continue
        try:
            t_in = datetime.datetime.strptime(c["timeIn"], DATE_FORMAT)
            t_out = datetime.datetime.strptime(c.get("timeOut") or end, DATE_FORMAT)
            minutes += max(0, int((t_out - t_in).total_seconds() // 60))
        except (ValueError, TypeError):
            pass
    total_sales = round(sum(num(o.get("total")) for o in orders), 2)
    return [{"employeeId": emp_id, "transactionsNumber": len(orders),
             "productsTotal": round(sum(item_total(i) for i in items if not i.get("isService")), 2),
             "servicesTotal": round(sum(item_total(i) for i in items if i.get("isService")), 2),
             "cashTotal": round(sum(paid(x) for x in pays if x.get("paymentMethodId") == CASH), 2),
             "creditCardTotal": round(sum(paid(x) for x in pays if _is_card(x)), 2),
             "totalSales": total_sales, "tips": round(sum(num(t.get("amount")) for t in tips), 2),
             "tipOffAmount": round(sum(num(t.get("tips")) for t in tipoffs), 2),
             "commissions": round(total_sales * num(emp.get("_commissionRate")), 2),
             "workingMinutes": minutes, "workingPay": round(minutes / 60.0 * num(emp.get("_hourlyRate")), 2)}]


def tip_off(store, sess, p, body, headers):
    if num(p.get("tips")) < 0:
        raise _error(20, "The tip-off amount can't be negative.")
    row = store.put("reports/tipoffs", {k: p.get(k) for k in ("employeeId", "tips", "shiftStartDate", "shiftEndDate")},
                    sess["companyId"])
    return {"id": row["id"]}


def file_upload(store, sess, p, body, headers):
    row = store.put("_files", {"size": len(body.get("_file") or b"")}, sess["companyId"])
    return {"id": row["id"], "url": "/files/%d" % row["id"]}


def stock_in_stores(store, sess, p, body, headers):
    """SearchInventoryFragment: the product with this SKU or barcode in each location of the user."""
    code = str(p.get("sku") or "").strip()
    rows = []
    for cid in accessible_company_ids(store, sess["employeeId"]):
        company = store.one("locations", id=cid)
        for prod in store.find("catalog/products", cid):
            if code and not prod.get("isDeleted") and code in (str(prod.get("sku")), str(prod.get("productCode"))):
                rows.append({"storeId": cid, "storeName": company.get("name"), "phone": company.get("phone"),
                             "productName": prod.get("name"), "stock": int(num(prod.get("stock"))),
                             "price": num(prod.get("price"))})
    return rows


def _discount_uses(store, sess, discount_id, customer_id):
    orders = {o["id"]: o for o in store.find("orders", sess["companyId"]) if not o.get("isDeleted")}
    uses = [d for d in store.find("orderdiscounts", sess["companyId"]) if d.get("discountId") == discount_id
            and not d.get("isDeleted") and d.get("orderId") in orders]
    if customer_id is not None:
        uses = [d for d in uses if orders[d["orderId"]].get("customerId") == customer_id]
    return len({d["orderId"] for d in uses})


def validate_discounts(store, sess, p, body, headers):
    """ValidateDiscountsTask: a limited discount may not be used more often than its limit."""
    problems = []
    for row in body if isinstance(body, list) else []:
        limit = row.get("limitationTimes")
        if not limit or row.get("discountId") is None:
            continue
        used = _discount_uses(store, sess, row["discountId"], row.get("customerId"))
        if used + int(num(row.get("cartUsageTimes")) or 1) > int(limit):
            problems.append("Discount %s can be used %d times; it was used %d times." % (
                row.get("discountCode") or row["discountId"], int(limit), used))
    if problems:
        raise ApiError(20, "The discount limit is reached.", problems)
    return {}


def discount_sales(store, sess, p, body, headers):
    """GetDiscountSalesTask: for each discount code the customer used, the quantity bought per SKU."""
    cid = as_int(p.get("customerId"))
    orders = {o["id"] for o in store.find("orders", sess["companyId"], customerId=cid) if not o.get("isDeleted")}
    discounts = {d["id"]: d for d in store.find("pos/discounts", sess["companyId"])}
    result = {}
    for od in store.find("orderdiscounts", sess["companyId"]):
        if od.get("orderId") not in orders or od.get("isDeleted"):
            continue
        code = od.get("couponCode") or (discounts.get(od.get("discountId")) or {}).get("couponCode")
        if not code:
            continue
        sales = result.setdefault(code, {})
        for item in store.find("orderitems", sess["companyId"], orderId=od["orderId"]):
            if item.get("sku") and not item.get("isDeleted"):
                sales[item["sku"]] = sales.get(item["sku"], 0) + num(item.get("quantity"))
    return result


def tee_time_check_in(store, sess, p, body, headers):
    """UpdateCheckInTask: the fees of each checked-in tee time."""
    rows = p.get("customers") or []
    if not rows:
        raise _error(20, "No tee time to check in.")
    for row in rows:
        found = store.one("teesheet/checkins", sess["companyId"], teeTimeId=row.get("teeTimeId"))
        fees = {"cartFee": num(row.get("cartFee")), "greenFee": num(row.get("greenFee")), "isCheckedIn": True,
                "employeeId": sess["employeeId"]}
        if found:
            store.touch(found, **fees)
        else:
            store.put("teesheet/checkins", dict(fees, teeTimeId=row.get("teeTimeId")), sess["companyId"])
    return {}


def tee_time_check_in_details(store, sess, p, body, headers):
    """GetCheckInDetailsTask: the check-in's tee times (teesheet/teetimes) with a row a player."""
    times = [t for t in store.find("teesheet/teetimes", sess["companyId"], checkinId=as_int(p.get("checkinId")))
             if not t.get("isDeleted")]
    if not times:
        raise _error(30, "The check-in was not found.")
    customers = []
    for t in times:
        for player in t.get("players") or []:
            c = store.one("customers", sess["companyId"], id=player.get("customerId")) or {}
            customers.append(dict({k: player.get(k, c.get(k)) for k in ("customerId", "firstName", "lastName", "isGuest")},
                                  teeTimeId=t["id"], **{k: player.get(k) for k in ("greenFee", "greenSku", "cartFee", "cartSku")}))
    return {"courseName": times[0].get("courseName"), "startingTee": times[0].get("startingTee"),
            "teeTime": times[0].get("teeTime"), "customers": customers}


def _membership(store, sess, p):
    key = p.get("membershipId", p.get("CancellingMembershipId", p.get("id")))
    for m in store.find("memberships", sess["companyId"]):
        if not m.get("isDeleted") and key is not None and (str(m.get("membershipId")) == str(key) or str(m["id"]) == str(key)):
            return m
    raise _error(30, "The membership was not found.")


FREQUENCY_TYPES = {1: "Day", 2: "Week", 3: "Month", 4: "Year"}  # DBProductService.MembershipFrequencyType ids


def activate_memberships(store, sess):
    """An activation (DBMembershipActivation, pos/memberships) of a paid order, or of no order (first charged
    later), becomes once its customer's membership (DBMembershipInfo): Active from now, or Future from its first charge."""
    stamp = now(company_of(store, sess)).strftime(DATE_FORMAT)
    for a in store.find("pos/memberships", sess["companyId"]):
        order = store.one("orders", sess["companyId"], mobileId=a.get("orderMobileId")) if a.get("orderMobileId") is not None else {"finalizedDate": stamp}
        if a.get("_membership") or a.get("isDeleted") or a.get("customerId") is None or not (order or {}).get("finalizedDate"):
            continue
        item = store.one("orderitems", sess["companyId"], mobileId=a.get("orderItemMobileId")) or {}
        prod = _products(store, sess).get(a.get("productId") or item.get("productId")) or {}
        start, mid = max(stamp, str(a.get("creationDate") or "")), store.new_id()
        a["_membership"] = store.put("memberships", {
            "id": mid, "membershipId": a.get("membershipId") or str(mid), "customerId": a["customerId"], "productId": prod.get("id"),
            "productTypeId": prod.get("rmptProductTypeId"), "name": prod.get("name"), "price": a.get("price"),
            "term": a.get("term") or prod.get("rmptDefaultTerm"), "frequencyType": FREQUENCY_TYPES.get(as_int(a.get("payFrequencyId"))),
            "autoRenew": bool(a.get("autoRenew")), "creditCardTokenId": a.get("creditCardTokenId"), "startDate": start,
            "status": "Active" if start == stamp else "Future", "isActive": True, "isMembership": bool(a.get("isMembership")),
            "companyId": sess["companyId"], "employeeId": a.get("employeeId"), "createdDate": stamp}, sess["companyId"])["id"]


def _first(p, *keys):
    return next((p[k] for k in keys if p.get(k) not in (None, "", "null")), None)


def membership_operation(store, sess, p, body, headers, op):
    """CustomerMembershipsFragment's operations on a stored membership (DBMembershipInfo)."""
    m = _membership(store, sess, p)
    stamp = now(company_of(store, sess)).strftime(DATE_FORMAT)
    if op in ("suspend", "resume", "changenextchargedate", "changebalance", "transferbalance") and m.get("isCancelled"):
        raise _error(20, "This membership is cancelled.")
    if op == "changebalance":
        balance = num(_first(p, "newBalance", "balance", "amount"))
        if balance < 0:
            raise _error(20, "The balance can't be negative.")
        store.touch(m, balance=round(balance, 2))
    elif op == "edit":
        kept = ("id", "mobileId", "membershipId", "balance", "status", "isActive", "isCancelled", "customerId")
        store.touch(m, **{k: v for k, v in p.items() if k not in kept and not k.startswith("_")
                          and (k in m or k in ("autoRenew", "creditCardTokenId", "price", "name"))})
    elif op == "changenextchargedate":
        date = _first(p, "nextChargeDate", "chargeDate", "date")
        if not date or str(date)[:10] < stamp[:10]:
            raise _error(20, "The next charge date must be today or later.")
        store.touch(m, nextChargeDate=str(date))
    elif op == "suspend":
        if m.get("status") == "Suspended":
            raise _error(20, "This membership is already suspended.")
        store.touch(m, status="Suspended", isActive=False)
    elif op == "resume":
        if m.get("status") != "Suspended":
            raise _error(20, "This membership is not suspended.")
        store.touch(m, status="Active", isActive=True)
    elif op == "cancel":
        if m.get("isCancelled"):
            raise _error(20, "This membership is already cancelled.")
        if str(_first(p, "TransferBalanceToStoreCredit", "BalanceTransferAction") or "").lower() in ("true", "1"):
            customer = _customer(store, sess, m.get("customerId"))
            store.touch(customer, balance=round(num(customer.get("balance")) + num(m.get("balance")), 2))
            m["balance"] = 0.0
        store.touch(m, status="Cancelled", isCancelled=True, isActive=False, autoRenew=False,
                    finishDate=str(_first(p, "cancellationDate", "CancellationDate") or stamp),
                    stopReason=_first(p, "stopReason", "CancellationReason"))
    elif op == "transferbalance":
        target_key = _first(p, "targetMembershipId", "toMembershipId", "destinationMembershipId")
        amount = num(_first(p, "amount")) or num(m.get("balance"))
        if amount <= 0 or amount > num(m.get("balance")):
            raise _error(20, "The amount is above the membership balance.")
        if target_key is not None:
            target = _membership(store, sess, {"membershipId": target_key})
            store.touch(target, balance=round(num(target.get("balance")) + amount, 2))
        else:
            customer = _customer(store, sess, m.get("customerId"))
            store.touch(customer, balance=round(num(customer.get("balance")) + amount, 2))
        store.touch(m, balance=round(num(m.get("balance")) - amount, 2))
    return public(m)


HANDLERS = {
    ("POST", "session/login"): login, ("POST", "signup"): signup,
    ("POST", "session/close"): close_session, ("POST", "session/location"): switch_location,
    ("POST", "session/switch"): switch_user, ("POST", "employee/validate"): validate_employee,
    ("POST", "common/device/validate"): validate_device, ("GET", "common/version"): global_version,
    ("POST", "common/conversations"): conversations, ("GET", "customer/search"): customer_search,
    ("POST", "common/sendmessage"): send_message, ("POST", "common/messages"): messages,
    ("POST", "pos/cashregister/open"): register_open, ("GET", "pos/cashregister/info"): register_info,
    ("POST", "pos/cashregister/close"): register_close,
    ("POST", "pos/payment/process"): payment_process, ("POST", "pos/payment/cancel"): payment_cancel,
    ("POST", "pos/giftcard/balance"): gift_card_balance, ("POST", "pos/houseaccount"): house_account, ("POST", "pos/bonus/balance"): bonus_balance, ("GET", "customer/bonuses"): bonus_amounts, ("POST", "customer/accountnumber"): customer_account_number,
    ("POST", "pos/payment/creditcard"): card_payment, ("POST", "pos/payment/creditcard/void"): card_void,
    ("POST", "pos/payment/creditcard/status"): card_status,
    ("POST", "reports/shiftreport"): shift_report, ("POST", "reports/tipoff"): tip_off,
    ("POST", "common/file/upload"): file_upload, ("GET", "catalog/products/scan"): stock_in_stores,
    ("POST", "pos/discounts/validate"): validate_discounts, ("POST", "teesheet/checkin/update"): tee_time_check_in, ("POST", "teesheet/checkin/details"): tee_time_check_in_details, ("POST", "pos/discount/sales"): discount_sales,
}
for _op in ("changeBalance", "edit", "changeNextChargeDate", "cancel", "resume", "suspend", "transferBalance"):
    HANDLERS[("POST", "memberships/" + _op.lower())] = (
        lambda op: lambda store, sess, p, body, headers: membership_operation(store, sess, p, body, headers, op))(_op.lower())
HANDLERS[("POST", "pos/payment/webform")] = web_form
HANDLERS[("POST", "pos/payment/webform/submit")] = web_form_submit
HANDLERS[("GET", "pos/payment/log")] = payment_log
PUBLIC = {"session/login", "signup", "pos/payment/webform/submit"}


# --- menu modifier availability and tee time check-in void ----------------------------------------

def update_modifiers(store, sess, p, body, headers):
    """ModifiersUpdateTask: the sale and online availability of each modifier (catalog/menu/modifiers)."""
    for m in p.get("modifiers") or []:
        row = store.one("catalog/menu/modifiers", sess["companyId"], id=as_int(m.get("id")))
        if row is None:
            raise _error(30, "The modifier was not found.")
        store.touch(row, isNotForSale=bool(m.get("isNotForSale")), availableOnline=bool(m.get("availableOnline")))
    return {}


def tee_time_check_in_void(store, sess, p, body, headers):
    """VoidCheckInTask: the check-in's tee times (teesheet/teetimes) are no longer checked in (teesheet/checkins)."""
    times = store.find("teesheet/teetimes", sess["companyId"], checkinId=as_int(p.get("checkinId")))
    if not times:
        raise _error(30, "The check-in was not found.")
    for t in times:
        found = store.one("teesheet/checkins", sess["companyId"], teeTimeId=t["id"])
        if found:
            store.touch(found, isCheckedIn=False, employeeId=sess["employeeId"])
    return {}


HANDLERS.update({
    ("POST", "catalog/menu/modifiers/update"): update_modifiers, ("POST", "teesheet/checkin/void"): tee_time_check_in_void,
})


# --- kit and sync part: the other calls the jobs make ---------------------------------------------
# Third-party providers out of reach (Astro, Thanx, Punchh, Avalara, EVIM, Adyen boarding, delivery)
# answer here from this server's stored data, in the shape their client tasks read.

def _products(store, sess):
    return {p["id"]: p for p in store.find("catalog/products", sess["companyId"]) if not p.get("isDeleted")}


def _order_items_of_customer(store, sess, cid):
    orders = {o["id"] for o in store.find("orders", sess["companyId"]) if o.get("customerId") == cid
              and not o.get("isDeleted") and o.get("finalizedDate")}
    return [i for i in store.find("orderitems", sess["companyId"]) if i.get("orderId") in orders and not i.get("isDeleted")]


def _find_member(store, sess, p):
    """The loyalty member (Thanx, Punchh) is the stored customer found by any key the client sent."""
    keys = {"id": as_int(p.get("customerId")), "customerCode": p.get("userQrCode") or p.get("qrCode"),
            "cellPhone": _digits(p.get("cellphone") or p.get("cellPhone")), "email": (p.get("email") or "").lower()}
    for c in store.find("customers", sess["companyId"]):
        if c.get("isDeleted"):
            continue
        if (keys["id"] is not None and c["id"] == keys["id"]) or (keys["customerCode"] and c.get("customerCode") == keys["customerCode"]) \
                or (keys["cellPhone"] and _digits(c.get("cellPhone")) == keys["cellPhone"]) \
                or (keys["email"] and str(c.get("email") or "").lower() == keys["email"]):
            return c
    raise _error(30, "No loyalty member was found.")


def _loyalty_info(c):
    return {"accountNumber": c.get("customerCode"), "customerFirstName": c.get("firstName"),
            "customerLastName": c.get("lastName"), "pointsBalance": num(c.get("rewardPoints")),
            "availableAmount": num(c.get("balance"))}


def thanx_user(store, sess, p, body, headers):
    c = _find_member(store, sess, p)
    return {"user": {"id": str(c["id"]), "firstName": c.get("firstName"), "lastName": c.get("lastName"),
                     "email": c.get("email"), "phone": c.get("cellPhone")},
            "account": {"balance": num(c.get("balance")), "points": int(num(c.get("rewardPoints")))},
            "loyaltyInfo": _loyalty_info(c)}


def punchh_balance(store, sess, p, body, headers):
    c = _find_member(store, sess, p)
    return {"loyaltyInfo": _loyalty_info(c), "customer": public(c)}


def punchh_discounts(store, sess, p, body, headers):
    """Rewards are the location's discounts with a point cost; qualified when the member has the points."""
    c = _find_member(store, sess, p)
    maps = store.find("pos/discount/products", sess["companyId"])
    result = []
    for d in store.find("pos/discounts", sess["companyId"]):
        if d.get("isDeleted") or d.get("pointCost") is None:
            continue
        products = {m.get("productId") for m in maps if m.get("discountId") == d["id"] and not m.get("isDeleted")}
        items = []
        skus = {(_products(store, sess).get(pid) or {}).get("sku") for pid in products}
        for it in p.get("items") or []:
            if products and it.get("sku") not in skus:
                continue
            line = num(it.get("price")) * num(it.get("quantity") or 1)
            amount = line * num(d.get("amount")) / 100 if as_int(d.get("amountType")) == 2 else num(d.get("amount"))
            items.append({"item_id": it.get("item_id"), "amount": round(min(amount, line), 2)})
        result.append({"discountId": d.get("couponCode") or str(d["id"]), "discountName": d.get("discountName"),
                       "isQualified": bool(items) and num(c.get("rewardPoints")) >= num(d.get("pointCost")), "items": items})
    return {"qualifiedList": result}


def loyalty_complete(store, sess, p, body, headers):
    """Thanx / Punchh order completion: the member earns a point a whole currency unit (gives back on a refund), once an order."""
    key = p.get("orderMobileId") or p.get("orderId")
    if store.one("_loyaltyorders", sess["companyId"], orderKey=key) is not None:
        return {}
    try:
        c = _find_member(store, sess, {"customerId": p.get("customerId")})
    except ApiError:
        return {}
    points = int(abs(num(p.get("amount")))) * (-1 if p.get("isRefund") else 1)
    store.touch(c, rewardPoints=max(0, int(num(c.get("rewardPoints"))) + points))
    store.put("_loyaltyorders", {"orderKey": key, "customerId": c["id"], "points": points}, sess["companyId"])
    return {"rewardPoints": c["rewardPoints"]}


# Astro frequent-buyer programs: the location's discounts from Astro (discountSourceId 1); a mapped
# product's "quantity" is the purchases a free one takes (default 10).
def _astro_programs(store, sess):
    maps = store.find("pos/discount/products", sess["companyId"])
    products = _products(store, sess)
    for d in store.find("pos/discounts", sess["companyId"]):
        if d.get("isDeleted") or as_int(d.get("discountSourceId")) != 1:
            continue
        rows = [m for m in maps if m.get("discountId") == d["id"] and not m.get("isDeleted")]
        skus = [(products.get(m.get("productId")) or {}).get("sku") or m.get("productSku") for m in rows]
        target = int(num(rows[0].get("quantity")) if rows and num(rows[0].get("quantity")) > 0 else 10)
        yield d, [s for s in skus if s], target


def _astro_rewards(store, sess, cid):
    items = _order_items_of_customer(store, sess, cid)
    rewards = []
    for d, skus, target in _astro_programs(store, sess):
        bought = sum(num(i.get("quantity")) for i in items if i.get("sku") in skus and num(i.get("price")) > 0)
        used = sum(r.get("quantity", 1) for r in store.find("_astroredemptions", sess["companyId"], customerId=cid, rewardId=str(d["id"])))
        free = int(bought // target) - int(used)
        rewards.append({"programName": d.get("discountName"), "rewardId": str(d["id"]), "targetQuantity": target,
                        "currentQuantity": int(bought % target), "freeQuantity": max(free, 0), "isValid": free > 0,
                        "eligibleProducts": [{"sku": s, "quantity": 1, "id": s} for s in skus]})
    return rewards


def astro_rewards(store, sess, p, body, headers):
    cid = _customer(store, sess, as_int(p.get("customerId")))["id"]
    return {"customerId": cid, "rewards": _astro_rewards(store, sess, cid)}


def astro_validate(store, sess, p, body, headers):
    cid = as_int(p.get("customerId"))
    known = {r["rewardId"]: r for r in _astro_rewards(store, sess, cid)}
    out = []
    for r in p.get("rewards") or []:
        k = known.get(str(r.get("rewardId")))
        wanted = sum(num(i.get("quantity") or 1) for i in r.get("eligibleProducts") or []) or 1
        out.append(dict(r, isValid=bool(k) and k["freeQuantity"] >= wanted))
    return {"customerId": cid, "rewards": out}


def astro_redeem(store, sess, p, body, headers):
    cid = as_int(p.get("customerId"))
    for r in p.get("redemptions") or []:
        reward = r.get("rewardId") or r.get("offerId")
        if reward is not None:
            store.put("_astroredemptions", {"customerId": cid, "rewardId": str(reward), "quantity": 1,
                                            "orderItemMobileId": r.get("itemMobileId") or r.get("orderItemMobileId")}, sess["companyId"])
    return {}


def astro_apply(store, sess, p, body, headers):
    """Online offers: a reward with a free item makes the cheapest matching line free; with no matching
    line the answer is status 1 (NoItemToRedeemOffer) unless the client skipped that reward."""
    cid = as_int(p.get("customerId"))
    skip = set(p.get("skipRedeemFreeItem") or [])
    lines = p.get("items") or []
    processed, order_key = [], p.get("orderMobileId")
    for r in _astro_rewards(store, sess, cid):
        if not r["isValid"] or r["rewardId"] in skip:
            continue
        skus = {e["sku"] for e in r["eligibleProducts"]}
        match = sorted([l for l in lines if l.get("sku") in skus and num(l.get("quantity")) > 0], key=lambda l: num(l.get("price")))
        if not match:
            return {"statusCode": 1, "message": "%s: a free item is available." % r["programName"],
                    "data": {"transactionId": r["rewardId"], "processedItems": [],
                             "eligibleRewardItems": [{"item_upc": s} for s in sorted(skus)]}}
        line = match[0]
        processed.append({"orderItemMobileId": line.get("orderItemMobileId"), "isProcessed": True, "isFreeItem": True,
                          "amount": round(num(line.get("price")), 2)})
        store.put("_astroredemptions", {"customerId": cid, "rewardId": r["rewardId"], "quantity": 1,
                                        "orderKey": order_key}, sess["companyId"])
    txn = store.put("_astrotransactions", {"orderKey": order_key, "customerId": cid}, sess["companyId"])
    return {"statusCode": 0, "message": None, "data": {"transactionId": str(txn["id"]), "processedItems": processed,
                                                       "eligibleRewardItems": []}}


def astro_cancel(store, sess, p, body, headers):
    key = p.get("orderMobileId")
    coll = store.coll("_astroredemptions")
    coll[:] = [r for r in coll if not (key is not None and r.get("orderKey") == key)]
    return {}


def astro_product_codes(store, sess, p, body, headers):
    return sorted({s for _, skus, _ in _astro_programs(store, sess) for s in skus})


# Loyalty providers by the location's program (common/loyaltyprograms loyaltyProvider: 1 Synergy, 40 SumUp)
# and LevelUp (the location's levelUpEnabled): the member is the stored customer the card, code or phone names.

def _program(store, sess, provider):
    program = next((x for x in store.find("common/loyaltyprograms", sess["companyId"]) if x.get("enabled")
                    and not x.get("isDeleted") and as_int(x.get("loyaltyProvider")) == provider), None)
    if program is None:
        raise _error(20, "This location has no such rewards program.")
    return program


def _card_member(store, sess, code):
    """The member named by a card number or code: a customer code or a cell phone."""
    return _find_member(store, sess, {"qrCode": str(code or "").strip(), "cellPhone": code})


def synergy_balance(store, sess, p, body, headers):
    """SynergyOperationTask.createAmountRequest: the card's points, their money at the program's rate, and the
    member's house account."""
    rate = num(_program(store, sess, 1).get("exchangeRate"))
    c = _card_member(store, sess, p.get("cardNumber"))
    account = _house_account(store, sess, c)
    return {"firstName": c.get("firstName"), "lastName": c.get("lastName"), "isRegistered": True,
            "pointsBalance": num(c.get("rewardPoints")), "totalAvail": round(num(c.get("rewardPoints")) * rate, 2),
            "giftCardBalance": num(account.get("remainingAmount")) if account else 0.0}


def synergy_points(store, sess, p, cancel):
    """pos/payment/process type 7: pays with the card's points (amount / the program's rate), a refund gives
    them back; with `Type` (SynergyBonusesProcessing) the paid order's bonus, pointsForPurchase each
    dollarsForPurchase, once an order; pos/payment/cancel reverses the transaction in its data."""
    program, extra = _program(store, sess, 1), p.get("params") or {}
    rate, amount = num(program.get("exchangeRate")) or 1.0, abs(num(p.get("amount")))
    if cancel:
        txn = store.one("_synergy", sess["companyId"], id=as_int(json.loads(extra.get("data") or "{}").get("transactionId")))
        if txn is None or txn.get("isVoid"):
            raise _error(30, "The rewards transaction was not found.")
        c, points, amount = _customer(store, sess, txn["customerId"]), -txn["points"], txn["amount"]
        store.touch(txn, isVoid=True)
    elif p.get("type") is None:
        c = _card_member(store, sess, p.get("cardNumber"))
        if store.one("_synergy", sess["companyId"], orderKey=p.get("orderMobileId")):
            raise _error(20, "This order's rewards were already added.")
        step = num(program.get("dollarsForPurchase")) or 1.0
        points = int(num(p.get("OrderTotal")) // step) * int(num(program.get("pointsForPurchase")))
    else:
        c = _card_member(store, sess, extra.get("cardNumber"))
        balance = round(num(c.get("rewardPoints")) * rate, 2)
        if not p.get("isRefund"):
            if balance <= 0 or (balance < amount and not p.get("allowPartial")):
                raise _error(20, "Not enough reward points.")
            amount = min(amount, balance)
        points = round(amount / rate, 2) * (1 if p.get("isRefund") else -1)
    store.touch(c, rewardPoints=round(num(c.get("rewardPoints")) + points, 2))
    txn = store.put("_synergy", {"customerId": c["id"], "points": points, "amount": amount, "isVoid": cancel,
                                 "orderKey": p.get("orderMobileId") if p.get("type") is None else None}, sess["companyId"])
    data = json.dumps({"transactionId": txn["id"], "type": 7, "id": c["id"], "points": points, "balance": c["rewardPoints"]})
    return {"amount": amount, "points": points, "pointsBalance": c["rewardPoints"], "transactionData": data}


LEVEL_UP_FIELDS = ("uuid", "discount_amount", "gift_card_total_amount", "gift_card_tip_amount", "tip_amount",
                   "spend_amount", "total_amount", "temporaryOrderId")  # LevelUpResponse


def _level_up(store, sess, uuid_, status):
    txn = store.one("levelup/transactions", sess["companyId"], uuid=uuid_)
    if txn is None or txn.get("status") != status:
        raise _error(30, "The LevelUp transaction was not found.")
    return txn


def level_up_propose(store, sess, p, body, headers):
    """LevelUpPaymentProposeTask: a code between the LU marks (or a phone) names the member; the proposal is
    the amount, paid whole from the member's LevelUp account."""
    code = re.sub(r"^LU|LU$", "", str(p.get("qrPaymentData") or ""))
    c, amount = _card_member(store, sess, code), round(abs(num(p.get("amount"))), 2)
    txn = store.put("levelup/transactions", {"uuid": uuid.uuid4().hex, "customerId": c["id"], "status": "proposed",
                                             "discount_amount": 0.0, "gift_card_total_amount": 0.0, "gift_card_tip_amount": 0.0,
                                             "tip_amount": 0.0, "spend_amount": amount, "total_amount": amount,
                                             "temporaryOrderId": str((p.get("order") or {}).get("mobileId"))}, sess["companyId"])
    return {k: txn[k] for k in LEVEL_UP_FIELDS}


def level_up_complete(store, sess, p, body, headers):
    txn = _level_up(store, sess, (p.get("proposedOrderResponse") or {}).get("uuid"), "proposed")
    store.touch(txn, status="completed", orderMobileId=(p.get("order") or {}).get("mobileId"))
    return {k: txn[k] for k in LEVEL_UP_FIELDS}


def level_up_refund(store, sess, p, body, headers):
    """LevelUpPaymentRefundTask (body: the proposal): the completed transaction is refunded, once."""
    txn = _level_up(store, sess, p.get("uuid"), "completed")
    store.touch(txn, status="refunded", refundedAmount=txn["total_amount"])
    return dict({k: txn[k] for k in LEVEL_UP_FIELDS}, refundedAmount=txn["total_amount"])


def sumup_balance(store, sess, p, body, headers):
    """GetSumupBalanceTask: the member's points and rewards (the location's discounts with a point cost and an
    externalId, as many points as they cost); an unknown member is 30 when errorIfNotFound."""
    try:
        c = _find_member(store, sess, p)
    except ApiError:
        if p.get("errorIfNotFound"):
            raise
        return {"points": 0, "rewards": [], "promos": []}
    points = int(num(c.get("rewardPoints")))
    rewards = [{"uid": d["externalId"], "redemptionUid": "%s:%d" % (d["externalId"], c["id"])}
               for d in store.find("pos/discounts", sess["companyId"]) if not d.get("isDeleted") and d.get("externalId")
               and d.get("pointCost") is not None and points >= num(d["pointCost"])]
    return {"points": points, "rewards": rewards, "promos": []}


def sumup_transaction(store, sess, p, body, headers):
    """AddSumupTransactionTask: the order's points earned and the rewards redeemed (their point cost) change
    the member's points, once an order -> {id}."""
    c = _find_member(store, sess, p)
    done = store.one("sumup/transactions", sess["companyId"], orderMobileId=p.get("orderMobileId"))
    if done is not None:
        return {"id": str(done["id"])}
    costs = {d.get("externalId"): num(d.get("pointCost")) for d in store.find("pos/discounts", sess["companyId"])}
    redeemed = sum(costs.get(str(r).split(":")[0], 0) for r in p.get("rewardIds") or [])
    points = int(num(p.get("points")))
    store.touch(c, rewardPoints=max(0, int(num(c.get("rewardPoints")) + points - redeemed)))
    row = store.put("sumup/transactions", {"customerId": c["id"], "orderMobileId": p.get("orderMobileId"), "points": points,
                                           "rewardIds": p.get("rewardIds") or [], "pointsRedeemed": redeemed}, sess["companyId"])
    return {"id": str(row["id"])}


HANDLERS.update({
    ("GET", "pos/loyalty/synergy/balance"): synergy_balance, ("POST", "pos/payment/levelup/propose"): level_up_propose,
    ("POST", "pos/payment/levelup/complete"): level_up_complete, ("POST", "pos/payment/levelup/refund"): level_up_refund,
    ("POST", "pos/loyalty/sumup/balance"): sumup_balance, ("POST", "sumup/transactions"): sumup_transaction,
})


def memorable_moments(store, sess, p, body, headers):
    """A customer's moments from the stored data: the yearly anniversary of the first visit (this
    week) and every 10th visit; each shown once."""
    c = _customer(store, sess, as_int(p.get("customerId")))
    today = now(company_of(store, sess)).date()
    moments = []
    since = str(c.get("registrationDate") or c.get("createdDate") or "")[:10]
    if since:
        first = datetime.date.fromisoformat(since)
        years = today.year - first.year
        day = first.replace(year=today.year) if not (first.month == 2 and first.day == 29) else datetime.date(today.year, 3, 1)
        if years > 0 and 0 <= (today - day).days < 7:
            moments.append({"id": "anniversary-%d" % today.year, "title": "Happy anniversary!",
                            "message": "%d year(s) with us. Thank you, %s!" % (years, c.get("firstName") or ""), "date": str(day)})
    visits = len({i.get("orderId") for i in _order_items_of_customer(store, sess, c["id"])})
    if visits and visits % 10 == 0:
        moments.append({"id": "visit-%d" % visits, "title": "Visit number %d!" % visits,
                        "message": "Thank you for coming back, %s!" % (c.get("firstName") or ""), "date": str(today)})
    shown = {m.get("momentId") for m in store.find("_moments", sess["companyId"], customerId=c["id"])}
    return [dict(m, customerId=c["id"], isShown=m["id"] in shown) for m in moments]


def memorable_shown(store, sess, p, body, headers):
    cid = as_int(p.get("customerId"))
    for mid in p.get("moments") or []:
        if store.one("_moments", sess["companyId"], customerId=cid, momentId=mid) is None:
            store.put("_moments", {"customerId": cid, "momentId": mid}, sess["companyId"])
    return {}


def _dt(text):
    try:
        return datetime.datetime.strptime(str(text)[:19], DATE_FORMAT)
    except ValueError:
        return None


def booking_time_slots(store, sess, p, body, headers):
    """Free starts (15-minute steps) of the day for the service (and add-ons): within the provider's
    schedule for that weekday, not overlapping the provider's live bookings."""
    day = _dt(p.get("date"))
    if day is None:
        raise _error(20, "A date is needed.")
    products = _products(store, sess)
    minutes = sum(int(num((products.get(as_int(i)) or {}).get("serviceTime")) or 0)
                  for i in [p.get("serviceId")] + list(p.get("addons") or [])) or 30
    provider = as_int(p.get("providerId")) or 0
    providers = [provider] if provider else sorted({m["employeeId"] for m in store.find("employee/services", sess["companyId"])
                                                   if m.get("productId") == as_int(p.get("serviceId")) and not m.get("isDeleted")})
    weekday = day.isoweekday() % 7  # 0 Sunday .. 6 Saturday
    taken = [(_dt(b.get("startDate")), _dt(b.get("endDate")), b.get("employeeId")) for b in store.find("bookings", sess["companyId"])
             if not b.get("isDeleted") and as_int(b.get("statusId")) not in (7, 8, 12)]
    slots = []
    for emp in providers:
        for s in store.find("employee/schedules", sess["companyId"], employeeId=emp):
            # dated rows (start, end) of that day, or weekly pattern rows (dayOfWeek, startTime, endTime)
            if s.get("isDeleted"):
                continue
            if s.get("start") and s.get("end"):
                start, end = _dt(s["start"]), _dt(s["end"])
                if start is None or end is None or start.date() != day.date():
                    continue
            elif s.get("dayOfWeek") == weekday and s.get("startTime") and s.get("endTime"):
                start = datetime.datetime.combine(day.date(), datetime.time.fromisoformat(s["startTime"]))
                end = datetime.datetime.combine(day.date(), datetime.time.fromisoformat(s["endTime"]))
            else:
                continue
            lunch = (_dt(s.get("startLunch")), _dt(s.get("endLunch")), emp)
            t = start
            while t + datetime.timedelta(minutes=minutes) <= end:
                e = t + datetime.timedelta(minutes=minutes)
                if not any(a and b and who == emp and a < e and t < b for a, b, who in taken + [lunch]):
                    slots.append({"startDate": t.strftime(DATE_FORMAT), "providerId": emp, "durationInMinutes": minutes})
                t += datetime.timedelta(minutes=15)
    return sorted(slots, key=lambda x: (x["startDate"], x["providerId"]))


def booking_statistics(store, sess, p, body, headers):
    cid = as_int(p.get("customerId"))
    rows = [b for b in store.find("bookings", sess["companyId"], customerId=cid) if not b.get("isDeleted")]
    rows.sort(key=lambda b: str(b.get("startDate")), reverse=True)
    if as_int(p.get("limit")):
        rows = rows[:as_int(p.get("limit"))]
    return {"total": len(rows), "cancelled": sum(as_int(b.get("statusId")) == 12 for b in rows),
            "noShow": sum(as_int(b.get("statusId")) == 7 for b in rows)}


def last_appointment(store, sess, p, body, headers):
    rows = [b for b in store.find("bookings", sess["companyId"], customerId=as_int(p.get("customerId")))
            if not b.get("isDeleted") and b.get("productServiceId") == as_int(p.get("serviceId"))
            and (not as_int(p.get("employeeId")) or b.get("employeeId") == as_int(p.get("employeeId")))]
    if not rows:
        return {"durationInMinutes": None, "price": None}
    b = max(rows, key=lambda b: str(b.get("startDate")))
    a, e = _dt(b.get("startDate")), _dt(b.get("endDate"))
    return {"durationInMinutes": int((e - a).total_seconds() // 60) if a and e else None, "price": b.get("price")}


def avalara_tax(store, sess, p, body, headers):
    """Tax of each line: the line amount times the rates of the taxes of the product's tax category."""
    products = _products(store, sess)
    taxes = [t for t in store.find("taxes", sess["companyId"]) if not t.get("isDeleted")]
    out = dict(p, items=[])
    for it in p.get("items") or []:
        prod = products.get(as_int(it.get("productId"))) or next((x for x in products.values() if x.get("sku") == it.get("sku")), {})
        rate = sum(num(t.get("rate")) for t in taxes if t.get("taxCategoryId") == prod.get("taxCategoryId") and t.get("isTaxPercentage", True))
        out["items"].append(dict(it, tax=round(num(it.get("amount")) * rate / 100, 2)))
    return out


def _delivery_fee(store, sess):
    fee = next((x for x in _products(store, sess).values() if "delivery" in str(x.get("name", "")).lower()
                or str(x.get("sku", "")).upper().startswith("DELIVERY")), None)
    return {"amount": num(fee.get("price")) if fee else 0.0, "name": fee.get("name") if fee else "Delivery",
            "sku": fee.get("sku") if fee else None}


def _open_hours(store, sess, date):
    hours = next((h for h in store.find("location/hours", sess["companyId"]) if not h.get("isDeleted")), {})
    name = date.strftime("%A").lower()
    a, b = _dt(hours.get(name + "Open")), _dt(hours.get(name + "Close"))
    return (datetime.datetime.combine(date, a.time()), datetime.datetime.combine(date, b.time())) if a and b else None


def delivery_dates(store, sess, p, body, headers):
    """The next 7 days' delivery windows: the open hours in 30-minute steps, from now on."""
    current = now(company_of(store, sess)).replace(tzinfo=None)
    out = []
    for n in range(7):
        date = (current + datetime.timedelta(days=n)).date()
        hours = _open_hours(store, sess, date)
        if not hours:
            continue
        t, times = hours[0], []
        while t + datetime.timedelta(minutes=30) <= hours[1]:
            if t >= current:
                e = t + datetime.timedelta(minutes=30)
                times.append({"processingStartTime": t.strftime(DATE_FORMAT), "processingEndTime": e.strftime(DATE_FORMAT),
                              "pickupTime": e.strftime(DATE_FORMAT)})
            t += datetime.timedelta(minutes=30)
        if times:
            out.append({"date": datetime.datetime.combine(date, datetime.time()).strftime(DATE_FORMAT), "times": times})
    return out


def delivery_validate(store, sess, p, body, headers):
    # a pickup slot (shipping option 1) needs no address; a delivery does
    if as_int(p.get("shippingOptionId")) != 1 and not str(p.get("address") or "").strip():
        raise _error(20, "A delivery address is needed.")
    when = _dt(p.get("shippingDate")) or now(company_of(store, sess)).replace(tzinfo=None)
    hours = _open_hours(store, sess, when.date())
    if not hours or not hours[0] <= when <= hours[1]:
        raise _error(20, "The location does not deliver at that time.")
    return {"time": when.strftime(DATE_FORMAT), "fee": _delivery_fee(store, sess)}


def delivery_fee(store, sess, p, body, headers):
    return _delivery_fee(store, sess)


def order_shipping(store, sess, p, body, headers):
    order = store.one("orders", sess["companyId"], id=as_int(p.get("orderId"))) or \
        store.one("orders", sess["companyId"], mobileId=p.get("orderMobileId"))
    if order is None:
        raise _error(30, "The order was not found.")
    store.touch(order, **{k: p[k] for k in ("shippingStatusId", "shippingDate", "deliveryProviderId",
                                            "deliveryEmployeeId", "estimatedTime") if p.get(k) is not None})
    return public(order)


def support_info(store, sess, p, body, headers):
    company = company_of(store, sess) or {}
    return {"phoneNumber": company.get("_supportPhone") or company.get("phone")}


def customer_deposits(store, sess, p, body, headers):
    """Deposits: house-account payments taken for the customer (money put on account)."""
    cid = as_int(p.get("customerId"))
    orders = {o["id"]: o for o in store.find("orders", sess["companyId"], customerId=cid) if not o.get("isDeleted")}
    out = []
    for pay in store.find("payments", sess["companyId"]):
        o = orders.get(pay.get("orderId"))
        if o is not None and not pay.get("isDeleted") and (pay.get("isDeposit") or as_int(pay.get("paymentTypeId")) == 4):
            out.append({"orderId": o["id"], "orderNumber": o.get("orderNumber"), "date": pay.get("createdDate") or o.get("finalizedDate"),
                        "amount": num(pay.get("paymentAmount"))})
    for log in store.find("_bonuslog", sess["companyId"], customerId=cid, field="balance"):
        out.append({"orderId": None, "orderNumber": None, "date": log.get("_date"), "amount": log.get("amount")})
    return out


def question_answers(store, sess, p, body, headers):
    ids = {str(i) for i in p.get("groupIds") or []}
    return [public(a) for a in store.find("customers/questionanswers", sess["companyId"]) if not a.get("isDeleted")
            and str(a.get("groupType") or p.get("groupType")) == str(p.get("groupType")) and str(a.get("groupId")) in ids]


def adyen_activate(store, sess, p, body, headers):
    """Boards this device's terminal: a stored terminal of the location (pos/pinpaddevices), or a new one."""
    dev = next((d for d in store.find("pos/pinpaddevices", sess["companyId"]) if not d.get("isDeleted")
                and (d.get("poiId") == p.get("poiId") or (not p.get("poiId") and d.get("deviceType") == p.get("deviceType")))), None)
    if dev is None:
        dev = store.put("pos/pinpaddevices", {"deviceType": p.get("deviceType"), "name": p.get("deviceType")}, sess["companyId"])
        store.touch(dev, poiId="%s-%d" % (p.get("deviceType") or "POI", dev["id"]))
    return {"poiId": dev["poiId"]}


def adyen_cancel(store, sess, p, body, headers):
    if not any(d.get("poiId") == p.get("poiId") for d in store.find("pos/pinpaddevices", sess["companyId"])):
        raise _error(20, "This terminal is not boarded.")
    store.put("_adyencancels", {k: p.get(k) for k in ("paymentId", "paymentMobileId", "amount", "transactionData")}, sess["companyId"])
    pay = store.one("payments", sess["companyId"], mobileId=p.get("paymentMobileId"))
    if pay is not None:
        store.touch(pay, isVoid=True)
    return {}


def etn_session(store, sess, p, body, headers):
    if not p.get("outletCode"):
        raise _error(20, "The outlet code is missing.")
    return {"sessionId": uuid.uuid4().hex}


def etn_check_in_state(store, sess, p, body, headers):
    """EVIM tee time check-ins (stand-in): the state each check-in was given."""
    found = next((c for c in store.coll("_etncheckins") if c.get("TTID") == p.get("TTID") and c.get("contactID") == p.get("contactID")), None)
    if found:
        store.touch(found, state=p.get("state"))
    else:
        store.put("_etncheckins", {k: p.get(k) for k in ("outletCode", "TTID", "contactID", "sku", "state")}, None)
    return {}


def notify_devices(store, sess, p, body, headers):
    store.put("_notifications", {"entityType": p.get("entityType"), "entityIds": p.get("entityIds") or []}, sess["companyId"])
    return {}


def order_request_status(store, sess, p, body, headers):
    req = store.one("pos/orderrequests", sess["companyId"], id=as_int(p.get("id")))
    if req is None:
        raise _error(30, "The order request was not found.")
    store.touch(req, status=p.get("status"))
    return public(req)


def validate_promotions(store, sess, p, body, headers):
    promos = {d["id"]: d for d in store.find("pos/discounts", sess["companyId"])}
    return [{"promotionId": pid, "isValid": pid in promos and not promos[pid].get("isDeleted") and promos[pid].get("isActive", True),
             "discountCode": (promos.get(pid) or {}).get("couponCode")} for pid in (as_int(x) for x in p.get("promotions") or [])]


def check_membership_id(store, sess, p, body, headers):
    if any(str(m.get("membershipId")) == str(p.get("membershipId")) for m in store.find("memberships", sess["companyId"]) if not m.get("isDeleted")):
        raise _error(20, "This membership id is taken.")
    return {}


def online_ordering(store, sess, p, body, headers):
    """The back office's online ordering switches of the location (own web shop, third-party orders)."""
    store.touch(store.one("locations", id=sess["companyId"]), onlineOrderingEnabled=bool(p.get("onlineOrderingEnabled")),
                isThirdPartyOrdersEnabled=bool(p.get("isThirdPartyOrdersEnabled")))
    return {}


def pincode_lockout(store, sess, p, body, headers):
    store.put("_lockouts", {"employeeId": as_int(p.get("employeeId")), "date": now().strftime(DATE_FORMAT)}, sess["companyId"])
    return {}


HANDLERS.update({
    ("POST", "thanx/user"): thanx_user, ("POST", "thanx/order/complete"): loyalty_complete,
    ("POST", "punchh/balance"): punchh_balance, ("POST", "punchh/discounts"): punchh_discounts,
    ("POST", "punchh/order/complete"): loyalty_complete,
    ("GET", "astro/rewards"): astro_rewards, ("POST", "astro/rewards"): astro_rewards,
    ("POST", "astro/rewards/validate"): astro_validate, ("POST", "astro/rewards/redeem"): astro_redeem,
    ("POST", "astro/offers/redeem"): astro_redeem, ("POST", "astro/offers/apply"): astro_apply,
    ("POST", "astro/offers/cancel"): astro_cancel, ("GET", "astro/productcodes"): astro_product_codes,
    ("GET", "memorable/moments"): memorable_moments, ("POST", "memorable/moments/shown"): memorable_shown,
    ("POST", "bookings/timeslots"): booking_time_slots, ("GET", "bookings/statistics"): booking_statistics,
    ("GET", "bookings/lastappointment"): last_appointment, ("POST", "pos/avalara/tax"): avalara_tax,
    ("POST", "pos/delivery/validate"): delivery_validate, ("POST", "pos/delivery/dates"): delivery_dates,
    ("POST", "pos/delivery/fee"): delivery_fee, ("POST", "pos/order/shipping"): order_shipping,
    ("GET", "common/support"): support_info, ("GET", "customer/deposits"): customer_deposits,
    ("POST", "customers/questionanswers/get"): question_answers,
    ("POST", "pos/adyen/activate"): adyen_activate, ("POST", "pos/adyen/cancel"): adyen_cancel,
    ("POST", "etn/session"): etn_session, ("POST", "etn/checkin/state"): etn_check_in_state,
    ("POST", "common/notifydevices"): notify_devices, ("POST", "pos/orderrequests/status"): order_request_status,
    ("POST", "pos/promotions/validate"): validate_promotions, ("GET", "memberships/check"): check_membership_id,
    ("POST", "employee/pincodelockout"): pincode_lockout, ("POST", "location/onlineordering"): online_ordering,
})
PUBLIC |= {"etn/session", "etn/checkin/state"}


# --- customer QR code, waivers, prepaid packages (issue 49 items 2-4) --------------------------

QR_START, QR_END = "FP^", "^FP"  # ScannerSearchView.CUSTOMER_QR_CODE_START / _END


def customer_qr_code(store, sess, p, body, headers):
    """A customer's QR code names their customerCode between the marks -> the customer, their card on file and the
    promotions sent to them (discounts whose `_customerIds` name them: id and coupon code)."""
    code = str(p.get("qrCode") or "")
    code = code[len(QR_START):-len(QR_END)] if code.startswith(QR_START) and code.endswith(QR_END) else code
    customer = next((c for c in store.find("customers", sess["companyId"], customerCode=code) if code and not c.get("isDeleted")), None)
    if customer is None:
        raise _error(30, "No customer has this QR code.")
    card = next((t for t in store.find("pos/tokens", sess["companyId"], customerId=customer["id"]) if not t.get("isDeleted")), None)
    promotions = [{"id": d["id"], "name": d.get("couponCode")} for d in store.find("pos/discounts", sess["companyId"])
                  if customer["id"] in d.get("_customerIds", []) and not d.get("isDeleted")]
    return {"customer": public(customer), "creditCard": card and public(card), "promotions": promotions, "useRewards": False}


def _booking_waiver_terms(store, company):
    """The terms in force of each waiver applied to bookings (DBWaiver.getActiveTerms: the latest effective)."""
    today, out = now(store.one("locations", id=company)).strftime(DATE_FORMAT), []
    for waiver in store.find("location/waivers", company):
        terms = [t for t in store.find("location/waiver/terms", company, waiverId=waiver["id"])
                 if not t.get("isDeleted") and str(t.get("effectiveDate") or "") <= today]
        if terms and not waiver.get("isDeleted") and (as_int(waiver.get("appliedTo")) or 0) & 2:
            out.append(max(terms, key=lambda t: (str(t.get("effectiveDate") or ""), t["id"]))["id"])
    return out


def _signed_waivers(store, company, customers, terms):
    return [s for s in store.find("customer/signwaivers", company) if not s.get("isDeleted")
            and s.get("customerId") in customers and s.get("waiverTermsId") in terms]


def sign_waivers(store, sess, p, body, headers):
    """POST customer/signWaivers: an upload stores the signed waivers; {customers, waiverTerms} reads those signed."""
    if isinstance(body, dict) and ("inserted" in body or "updated" in body):
        return store.upload("customer/signwaivers", body, sess["companyId"])
    customers, terms = [as_int(c) for c in p.get("customers") or []], [as_int(t) for t in p.get("waiverTerms") or []]
    return [public(s) for s in _signed_waivers(store, sess["companyId"], customers, terms)]


def mark_bookings_info(store, sess):
    """A booking not yet complete is complete once its customer has signed every booking waiver's terms."""
    terms = _booking_waiver_terms(store, sess["companyId"])
    for booking in store.find("bookings", sess["companyId"]) if terms else []:
        if booking.get("isInfoCompleted") is not True and booking.get("customerId") is not None:
            done = len(_signed_waivers(store, sess["companyId"], [booking["customerId"]], terms)) >= len(terms)
            if booking.get("isInfoCompleted") is not done:
                store.touch(booking, isInfoCompleted=done)


def process_package_items(store, sess, p, body, headers):
    """POST pos/packageitems/process {orderMobileId, items}: applied (apply_package_items) once the order is here."""
    store.put("_packageprocess", {"orderMobileId": p.get("orderMobileId"), "items": list(p.get("items") or []),
                                  "done": False}, sess["companyId"])
    apply_package_items(store, sess)
    return {}


def apply_package_items(store, sess):
    """A sold package line gives the order's customer a package item (pos/packageitems) of its product and quantity;
    a redemption line (orderPackageItemId) takes its redeemed quantity off that package item."""
    company = sess["companyId"]
    for req in store.find("_packageprocess", company, done=False):
        order = store.one("orders", company, mobileId=req["orderMobileId"])
        items = [store.one("orderitems", company, mobileId=m) for m in req["items"]]
        if order is None or None in items:
            continue
        for item in items:
            package = store.one("pos/packageitems", company, id=item.get("orderPackageItemId"))
            if package is not None:
                used = num(item.get("redemptionQuantity") or item.get("quantity"))
                store.touch(package, quantity=max(0.0, num(package.get("quantity")) - used))
            elif item.get("orderPackageItemId") is None:
                store.put("pos/packageitems", {"customerId": item.get("customerId") or order.get("customerId"),
                                               "productId": item.get("productId"), "sku": item.get("sku"),
                                               "productName": item.get("name"), "quantity": num(item.get("quantity")),
                                               "date": now(company_of(store, sess)).strftime(DATE_FORMAT)}, company)
        store.touch(req, done=True)


def customer_calls_after_upload(store, sess, coll):
    if coll == "bookings":
        mark_bookings_info(store, sess)
    else:
        apply_package_items(store, sess)


HANDLERS.update({
    ("POST", "customer/qrcode/validate"): customer_qr_code, ("POST", "customer/signwaivers"): sign_waivers,
    ("POST", "pos/packageitems/process"): process_package_items,
})
