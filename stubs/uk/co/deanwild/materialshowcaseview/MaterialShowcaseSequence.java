// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows showcase views one after another, each once the previous one is dismissed. Progress is
 * kept in SharedPreferences under the sequence id: a tour left halfway resumes at the next unseen
 * item, and a finished tour is never shown again.
 */
public class MaterialShowcaseSequence {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String KEY_PREFIX = "status_";
    private static final int FINISHED = -1;

    private final SharedPreferences prefs;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private int position;
    private boolean running;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.sequenceId = sequenceId;
    }

    /** Settings applied to every item when it comes up. */
    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /** Items show in the order they were added. */
    public void addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
    }

    /** Shows the first item not yet seen; does nothing if the tour was finished before. */
    public void start() {
        if (running) {
            return;
        }
        int stored = prefs.getInt(KEY_PREFIX + sequenceId, 0);
        if (stored == FINISHED) {
            return;
        }
        running = true;
        position = stored;
        showNext();
    }

    private void showNext() {
        if (position >= items.size()) {
            running = false;
            prefs.edit().putInt(KEY_PREFIX + sequenceId, FINISHED).apply();
            return;
        }
        MaterialShowcaseView view = items.get(position);
        if (config != null) {
            view.applyConfig(config);
        }
        view.show(new Runnable() {
            @Override
            public void run() {
                position++;
                prefs.edit().putInt(KEY_PREFIX + sequenceId, position).apply();
                showNext();
            }
        });
    }
}
