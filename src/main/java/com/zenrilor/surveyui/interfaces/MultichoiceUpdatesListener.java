package com.zenrilor.surveyui.interfaces;

/**
 * Told by a choices list when one of its choices was removed or edited, by the choice's position
 * in the list (for a removal, the position it had).
 */
public interface MultichoiceUpdatesListener {
    void removeItem(int position);

    void modifiedItem(int position);
}
