package com.velmeren.UI.Modules.Register.Payments;

/**
 * The payments page on phones; it shows the same page as on tablets.
 */
public class PhoneOrderPaymentsFragment extends OrderPaymentsFragment {
}
