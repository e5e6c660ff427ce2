package com.velmeren.Syncronization.Specific.Thanx;

import com.google.gson.annotations.Expose;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Thanx loyalty program's user data: the member looked up by QR code, phone, e-mail or
 * customer, with the member's account, tier, loyalty status and the reward picked for the order.
 */
public class ThanxManager {

    public static class User implements Serializable {
        @Expose public String id;
        @Expose public String firstName;
        @Expose public String lastName;
        @Expose public String email;
        @Expose public String phone;
    }

    public static class Account implements Serializable {
        @Expose public Double balance;
        @Expose public Integer points;
    }

    public static class Tier implements Serializable {
        @Expose public String name;
    }

    public static class Reward implements Serializable {
        @Expose public String id;
        @Expose public String name;
    }

    public static class UserResponse implements Serializable {
        @Expose public User user;
        @Expose public Account account;
        @Expose public Tier tier;
        @Expose public Reward selectedReward;
        @Expose public CustomerInfo.LoyaltyInfo loyaltyInfo;
    }

    /** The keys a member is looked up by; only the ones set are sent. */
    public static class UserRequest implements Serializable {
        @Expose public String userQrCode;
        @Expose public Integer customerId;
        @Expose public String cellphone;
        @Expose public String email;

        public void setUserQrCode(String userQrCode) {
            this.userQrCode = userQrCode;
        }

        public void setCustomerId(Integer customerId) {
            this.customerId = customerId;
        }

        public void setCellphone(String cellphone) {
            this.cellphone = cellphone;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /** The member's tier, points and balance, one a line; "" without account data. */
    public static String getAccountInfo(CustomerInfo.AccountInfo accountInfo) {
        if (accountInfo == null) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        if (accountInfo.tier != null && accountInfo.tier.name != null) {
            lines.add("Tier: " + accountInfo.tier.name);
        }
        if (accountInfo.account != null && accountInfo.account.points != null) {
            lines.add(String.format(Locale.US, "Points: %d", accountInfo.account.points));
        }
        if (accountInfo.account != null && accountInfo.account.balance != null) {
            lines.add(String.format(Locale.US, "Balance: %.2f", accountInfo.account.balance));
        }
        return android.text.TextUtils.join("\n", lines);
    }
}
