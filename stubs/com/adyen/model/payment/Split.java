// Stand-in for Adyen's Java API library (com.adyen.model.payment.Split), which the registry here
// does not serve: only the split types, whose string values name the fields of a split.
package com.adyen.model.payment;

public class Split {
    public enum TypeEnum {
        BALANCEACCOUNT("BalanceAccount"),
        COMMISSION("Commission"),
        INTERCHANGE("Interchange"),
        PAYMENTFEE("PaymentFee"),
        SCHEMEFEE("SchemeFee"),
        ADYENFEES("AdyenFees"),
        SURCHARGE("Surcharge");

        private final String value;

        TypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
