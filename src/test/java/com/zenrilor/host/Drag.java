package com.zenrilor.host;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's drag and drop. Robolectric's windows have no surface, so View.startDragAndDrop only
 * logs that it can't start; the data a drag carries is the clip the app built for it, kept here.
 * Installed by src/test/resources/robolectric.properties.
 */
@Implements(ClipData.class)
public class Drag {
    private static ClipData clip;

    @RealObject
    private ClipData real;

    @Implementation
    protected void __constructor__(CharSequence label, String[] mimeTypes, ClipData.Item item) {
        Shadow.invokeConstructor(ClipData.class, real, ClassParameter.from(CharSequence.class, label),
                ClassParameter.from(String[].class, mimeTypes), ClassParameter.from(ClipData.Item.class, item));
        clip = real;
    }

    /** Called before a long press: what it starts is told apart from what came before. */
    static void pressing() {
        clip = null;
        ShadowLog.clear();
    }

    /**
     * Lets the drag the long press started in root's window go: dropped on target, or with no
     * target where it began, which ends it without a drop. Does nothing when no drag was started.
     */
    static void release(View root, View target) {
        boolean started = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("View")) started |= item.msg.startsWith("startDragAndDrop");
        if (!started || clip == null) return;
        ClipDescription description = clip.getDescription();
        root.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, 0, 0, description, null, false));
        boolean dropped = false;
        if (target != null) {
            int[] at = new int[2];
            target.getLocationInWindow(at);
            float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
            root.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION, x, y, description, null, false));
            dropped = root.dispatchDragEvent(event(DragEvent.ACTION_DROP, x, y, description, clip, false));
        }
        root.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, 0, 0, description, null, dropped));
        clip = null;
    }

    private static DragEvent event(int action, float x, float y, ClipDescription description, ClipData data, boolean result) {
        return DragEvent.obtain(action, x, y, 0, 0, 0, null, description, data, null, null, result);
    }
}
