/*
 * Robolectric shadows that let the framework's own tab host, tab activity and activity group code
 * run, so a tab's activity starts through LocalActivityManager. Each class marked with @Implements
 * takes the place of Robolectric's default shadow for the named class. An empty body overrides
 * nothing, so the framework's methods run. The group and tab shadows inherit the activity shadow,
 * so they also report the parent that a group set.
 */
package com.mirono;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

/**
 * The host's gaps, not the app's, so that the tab host starts its children through
 * LocalActivityManager as on a phone.
 */
public class HostShadows {

	/** On SDK 35 Robolectric's package manager lacks the SDK-sandbox package name. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthority {
		/**
		 * Always false, so no intent in these tests takes the SDK-sandbox path.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** An activity started by a group has that group as its parent, as on a phone. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		/**
		 * Robolectric injects the activity this shadow belongs to, and getParent reads that
		 * activity's own parent field.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/** Robolectric's own tab and group shadows never start a tab's activity; these run the real code. */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealParentActivity {
	}

	/**
	 * Extending ShadowViewGroup keeps the view-group shadow's behaviour for the tab host.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
