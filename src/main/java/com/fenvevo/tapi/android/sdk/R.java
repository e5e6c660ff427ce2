package com.fenvevo.tapi.android.sdk;

public final class R {

    private R() {
        // hide constructor
    }

    public static final class color {

        private color() {
            // hide constructor
        }

        public static int background_color = 2131099679;
        public static int error_color = 2131099779;
        public static int label_text_color = 2131099850;
        public static int title_text_color = 2131100606;
    }

    public static final class dimen {

        private dimen() {
            // hide constructor
        }

        public static int common_margin = 2131165311;
        public static int error_text_size = 2131165397;
        public static int label_text_size = 2131165471;
        public static int title_text_size = 2131166253;
    }

    public static final class id {

        private id() {
            // hide constructor
        }

        public static int cancelButton = 2131296742;
        public static int cardCVCField = 2131296759;
        public static int cardCVCInputLayout = 2131296760;
        public static int cardExpDateField = 2131296762;
        public static int cardExpDateInputLayout = 2131296763;
        public static int cardNumberField = 2131296766;
        public static int cardNumberInputLayout = 2131296767;
        public static int cnpLayout = 2131296893;
        public static int container = 2131296963;
        public static int errorTextView = 2131297442;
        public static int guidelineCenter = 2131297633;
        public static int loading = 2131297888;
        public static int submitButton = 2131299244;
        public static int title = 2131299451;
        public static int totalAmount = 2131299488;
        public static int zipCodeField = 2131299687;
        public static int zipCodeInputLayout = 2131299688;
    }

    public static final class layout {

        private layout() {
            // hide constructor
        }

        public static int activity_payment = 2131492893;
        public static int fragment_manual_payment = 2131493176;
    }

    public static final class string {

        private string() {
            // hide constructor
        }

        public static int cancel_button_text = 2131886759;
        public static int card_number = 2131886781;
        public static int charge_button_disabled_text = 2131886854;
        public static int charge_button_enabled_text = 2131886855;
        public static int connect_broadcast_action = 2131886969;
        public static int connect_extra_key = 2131886970;
        public static int cvc = 2131887183;
        public static int cvc_hint = 2131887184;
        public static int discovery_broadcast_action = 2131887340;
        public static int discovery_extra_key = 2131887341;
        public static int expiration_date = 2131887631;
        public static int generic_error = 2131890206;
        public static int manual_card_entry_title = 2131891944;
        public static int ok = 2131892256;
        public static int total_amount_text = 2131893817;
        public static int zip_code = 2131894056;
    }
}
