package com.zenrilor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The resource ids that the code keeps: view ids by value, styleable attributes by index. Needs
 * the resources only, so it runs on a plain Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

    @Test
    public void keptIdsAndStyleableIndexes() {
        assertEquals(2131296354, R.id.accept_poll);
        assertEquals(R.id.accept_poll, com.zenrilor.messages.improved.R.id.accept_poll);

        Context context = ApplicationProvider.getApplicationContext();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bundleAmount, "10")
                .addAttribute(R.attr.bundleCost, "$1")
                .addAttribute(R.attr.bundleDescription, "ten credits")
                .addAttribute(R.attr.expirationDate, "2027-01-01")
                .addAttribute(R.attr.bundleName, "Monthly")
                .build();
        // SubscriptionView reads 3 as the expiration date and 4 as the name; CreditBundleView 3 as the name.
        TypedArray subscription = context.obtainStyledAttributes(attrs, R.styleable.SubscriptionView);
        assertEquals("10", subscription.getString(0));
        assertEquals("$1", subscription.getString(1));
        assertEquals("ten credits", subscription.getString(2));
        assertEquals("2027-01-01", subscription.getString(3));
        assertEquals("Monthly", subscription.getString(4));
        subscription.recycle();
        TypedArray bundle = context.obtainStyledAttributes(attrs, R.styleable.CreditBundleView);
        assertEquals("Monthly", bundle.getString(3));
        bundle.recycle();
    }
}
