/*
 * Animates message rows by sending each RecyclerView item callback to one of two slide-in
 * animators, picked by view type. Type 0 goes to receiveAnimator, which slides in from the left,
 * and every other type goes to sendAnimator, which slides in from the right. Changes are not
 * animated. Both inner animators read one shared anchor, minimum, so each added row starts after a
 * delay that grows with its distance from the anchor row, which staggers the entrance. Each inner
 * animator reports finished holders back through this animator, and every duration setter is
 * copied to both of them.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.view.animation.OvershootInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;
import jp.wasabeef.recyclerview.animators.SlideInRightAnimator;

public class MessageAnimator extends RecyclerView.ItemAnimator {

    /**
     * Handles rows whose view type is not 0. This field and receiveAnimator are assigned in the
     * constructor, and every override below uses them without a null check.
     */
    SlideInRightAnimator  sendAnimator;
    SlideInLeftAnimator receiveAnimator;

    @Override
    public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
        // The same view-type test appears in each per-holder method, so a row is always handled by
        // the same inner animator, and endAnimation reaches the animator that started it.
        if(viewHolder.getItemViewType() != 0) {
            return sendAnimator.animateDisappearance(viewHolder, preLayoutInfo, postLayoutInfo);
        }else{
            return receiveAnimator.animateDisappearance(viewHolder, preLayoutInfo, postLayoutInfo);
        }
    }

    @Override
    public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        if(viewHolder.getItemViewType() != 0) {
            return sendAnimator.animateAppearance(viewHolder, preLayoutInfo, postLayoutInfo);
        }else{
            return receiveAnimator.animateAppearance(viewHolder, preLayoutInfo, postLayoutInfo);
        }
    }

    @Override
    public boolean animatePersistence(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        if(viewHolder.getItemViewType() != 0) {
            return sendAnimator.animatePersistence(viewHolder, preLayoutInfo, postLayoutInfo);
        }else{
            return receiveAnimator.animatePersistence(viewHolder, preLayoutInfo, postLayoutInfo);
        }
    }

    /**
     * Change animations are skipped: both holders are marked finished at once, and returning false
     * tells RecyclerView that no runPendingAnimations pass is needed for this change. The guard
     * keeps a holder from being finished twice when RecyclerView passes the same holder as old and
     * new.
     */
    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(oldHolder);
        if (newHolder != oldHolder) {
            dispatchAnimationFinished(newHolder);
        }
        return false;
    }

    /**
     * Each inner animator queues its own work from the animate calls above, so both must be
     * started here or that side's rows never move.
     */
    @Override
    public void runPendingAnimations() {
        receiveAnimator.runPendingAnimations();
        sendAnimator.runPendingAnimations();
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        if(item.getItemViewType() != 0) {
             sendAnimator.endAnimation(item);
        }else{
             receiveAnimator.endAnimation(item);
        }
    }

    @Override
    public void endAnimations() {
        receiveAnimator.endAnimations();
        sendAnimator.endAnimations();

    }

    /**
     * True while either side still has an animation queued or running.
     */
    @Override
    public boolean isRunning() {
        return receiveAnimator.isRunning() || sendAnimator.isRunning();
    }

    /**
     * This setter and the three below update the base class and both inner animators, so all three
     * report the same duration. addDelay in each inner animator reads that animator's own
     * getAddDuration.
     */
    @Override
    public void setAddDuration(long addDuration) {
        super.setAddDuration(addDuration);
        receiveAnimator.setAddDuration(addDuration);
        sendAnimator.setAddDuration(addDuration);
    }

    @Override
    public void setChangeDuration(long changeDuration) {
        super.setChangeDuration(changeDuration);
        receiveAnimator.setChangeDuration(changeDuration);
        sendAnimator.setChangeDuration(changeDuration);
    }

    @Override
    public void setMoveDuration(long moveDuration) {
        super.setMoveDuration(moveDuration);
        receiveAnimator.setMoveDuration(moveDuration);
        sendAnimator.setMoveDuration(moveDuration);
    }

    @Override
    public void setRemoveDuration(long removeDuration) {
        super.setRemoveDuration(removeDuration);
        receiveAnimator.setRemoveDuration(removeDuration);
        sendAnimator.setRemoveDuration(removeDuration);
    }

    public MessageAnimator(){

        // ref names this MessageAnimator, because inside the anonymous subclasses below, this
        // means the inner animator, and the finish callbacks need the outer one.
        MessageAnimator ref = this;

        // OvershootInterpolator with tension 1 lets the row pass its resting position slightly
        // before it settles.
        sendAnimator = new SlideInRightAnimator(new OvershootInterpolator(1f)) {

            // recyclerview-animators 4.x makes getAddDelay final, so this staggered delay is
            // applied by the animateAddImpl below, which slides in as the library does.
            long addDelay(RecyclerView.ViewHolder item) {

                    // The first animated item marks the start of the staggered delays
                    if(minimum == -1){
                        minimum = item.getAdapterPosition();

                    }
                    // The delay is the row's distance from the anchor times a quarter of the add
                    // duration. For example, anchor 10, row 14 and add duration 120 ms give abs(4
                    // * 120 / 4) = 120 ms. Math.abs keeps rows above the anchor positive. minimum
                    // and lastMinPos resolve to the outer animator, so sent and received rows
                    // stagger from one anchor.
                    return Math.abs((item.getAdapterPosition()-lastMinPos())*(getAddDuration())/4);


            }

            @Override
            protected void animateAddImpl(@NonNull RecyclerView.ViewHolder holder) {
                // translationX(0) brings the row back from the side offset the slide animator
                // applies before the add. addDelay runs as the animation is built, so the first
                // row to reach this point fixes the anchor.
                holder.itemView.animate()
                        .translationX(0f)
                        .setDuration(getAddDuration())
                        .setInterpolator(getInterpolator())
                        .setListener(new DefaultAddAnimatorListener(holder))
                        .setStartDelay(addDelay(holder))
                        .start();
            }

            @Override
            public void onAnimationFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                super.onAnimationFinished(viewHolder);
                // Forwards the finish through the outer animator, so that animator's listener also
                // learns the holder is done. The inner animator's own dispatch only reaches the
                // inner animator's listener.
                ref.dispatchAnimationFinished(viewHolder);
            }

            @Override
            public void onRemoveFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                super.onRemoveFinished(viewHolder);
            }

            @Override
            public void onMoveFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                super.onMoveFinished(viewHolder);
            }

        };
        // Mirror of sendAnimator for view type 0 rows: it slides in from the left, with the same
        // delay rule and the same shared anchor.
        receiveAnimator = new SlideInLeftAnimator(new OvershootInterpolator(1f)) {

            // recyclerview-animators 4.x makes getAddDelay final, so this staggered delay is
            // applied by the animateAddImpl below, which slides in as the library does.
            long addDelay(RecyclerView.ViewHolder item) {

                    if(minimum == -1){
                        minimum = item.getAdapterPosition();
                    }
                    return Math.abs((item.getAdapterPosition()-lastMinPos())*(getAddDuration())/4);


            }

            @Override
            protected void animateAddImpl(@NonNull RecyclerView.ViewHolder holder) {
                holder.itemView.animate()
                        .translationX(0f)
                        .setDuration(getAddDuration())
                        .setInterpolator(getInterpolator())
                        .setListener(new DefaultAddAnimatorListener(holder))
                        .setStartDelay(addDelay(holder))
                        .start();
            }

            @Override
            public void onAnimationFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                super.onAnimationFinished(viewHolder);
                // Same forwarding as in sendAnimator, needed for the same reason.
                ref.dispatchAnimationFinished(viewHolder);
            }

            @Override
            public void onRemoveFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                super.onRemoveFinished(viewHolder);
            }

            @Override
            public void onMoveFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                super.onMoveFinished(viewHolder);
            }

        };
    }

    /**
     * Sets the stagger anchor directly. Passing -1 makes the next row that runs addDelay become
     * the anchor.
     */
    public void mostRecentMinimum(int pos){
        minimum = pos;
    }

    /**
     * Read by the addDelay of both inner animators, so both sides measure their delay from one
     * position.
     */
    public int lastMinPos(){
        return minimum;
    }

    /**
     * -1 means no anchor yet; the next addDelay call fixes it to that item's position.
     */
    int minimum = -1;

}
