/*
 * Holds int arrays of attribute identifiers, one array per view or layout name, assigned once in
 * the static initializer when the class first loads.
 */
package com.zenrilor;

public final class R$styleable {
    public final static int[] AvatarView;
    public final static int[] CATextView;
    public final static int[] CreditBundleView;
    public final static int[] MAAutoCompleteTextView;
    public final static int[] MAConstraintLayout;
    public final static int[] MAEmojiTextView;
    public final static int[] MALinearLayout;
    public final static int[] MaxHeightScrollView;
    public final static int[] SubscriptionView;
    public final static int[] SwipeBackLayout;

    static {
        AvatarView = new int[] { 2130968656, 2130969060 };
        CATextView = new int[] { 2130969664 };
        MAAutoCompleteTextView = new int[] { 2130969664 };
        MAConstraintLayout = new int[] { 2130968666 };
        MAEmojiTextView = new int[] { 2130969664 };
        MALinearLayout = new int[] { 2130968666 };
        MaxHeightScrollView = new int[] { 2130969248 };
        // SubscriptionView repeats CreditBundleView's four values and adds 2130968969 before the
        // last one.
        CreditBundleView = new int[] { 2130968630, 2130968849, 2130968867, 2130969336 };
        SubscriptionView = new int[] { 2130968630, 2130968849, 2130968867, 2130968969, 2130969336 };
        SwipeBackLayout = new int[] { 2130968924, 2130968925, 2130969483, 2130969484, 2130969485 };
    }
}
