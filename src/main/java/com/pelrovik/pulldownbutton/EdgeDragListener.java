/*
 * Handles every touch on the overlay icon and turns it into a tap, a horizontal flick, a vertical
 * flick or a long-press drag. Its own fields describe only the current press; all lasting state
 * lives in the AccService fields it reads and writes, and it acts by calling the service's
 * perform, timer and overlay methods. A long press swaps in a screen-sized background and scrolls
 * the view so the icon follows the finger, and release clamps, saves and redraws the position.
 * Taps start or stop the repeat timer or fire a long swipe, horizontal flicks flip or park the
 * icon, and vertical flicks dispatch a swipe or a fling.
 */
package com.pelrovik.pulldownbutton;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class EdgeDragListener implements View.OnTouchListener {

    final AccService service;
    /**
     * Raw screen coordinates at ACTION_DOWN, compared with currentX/currentY to classify the
     * release.
     */
    int startX;
    int startY;
    /**
     * Offset of the finger from the icon's stored corner, so the icon keeps the point where it was
     * grabbed while dragged and when dropped.
     */
    int gripW;
    int gripH;
    int currentX;
    int currentY;
    boolean pressed;
    boolean needsTimerStop = false;
    boolean needsScrollUnlock = false;
    /**
     * Snapshot at ACTION_DOWN of gestureBusy or gestureAllowed. While it is true this press cannot
     * start a drag, a tap action or a horizontal flick, but vertical flicks still run.
     */
    boolean busy;
    /**
     * Whether the icon was parked at an edge at press time, in the current orientation.
     */
    boolean snapped;

    EdgeDragListener(AccService s) {
        super();
        service = s;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {

                pressed = true;

                busy = service.gestureBusy || service.gestureAllowed;

                snapped = (!service.horizontal && service.verticalMoved) ||
                        (service.horizontal && service.horizontalMoved);

                // store where the finger is
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                Log.d("MotionScroll", "startX = " + startX + " / startY = " + startY);

                // A parked icon gets no hold timer and no drag; at release only a horizontal flick
                // can unpark it.
                if(!snapped) {

                    // touchHeld stays true for touchHoldDelay ms; a vertical flick released within
                    // that time uses the quick swipe.
                    service.touchHeld = true;
                    service.pendingStop = new Runnable() {
                        public void run() {
                            service.touchHeld = false;
                        }
                    };
                    service.handler.postDelayed(service.pendingStop, service.touchHoldDelay);
                    currentX = startX;
                    currentY = startY;
                    if (!busy) {
                        if (!service.horizontal) {
                            gripW = currentX - service.overlayX;
                            gripH = currentY - service.overlayY;
                        } else {
                            gripW = currentX - service.overlayLX;
                            gripH = currentY - service.overlayLY;
                        }
                        // Runs after longPressTimeout and starts a drag only if the finger is
                        // still down and within touchSlop of where it started.
                        service.pendingAction = new Runnable() {
                            public void run() {

                                int deltaX = startX - currentX, deltaY = startY - currentY;
                                int distanceX = Math.abs(deltaX), distanceY = Math.abs(deltaY);

                                // only while the finger is down and has not moved beyond the slop
                                if (pressed && distanceX < service.touchSlop && distanceY < service.touchSlop) {

                                    if (!service.horizontal) {

                                        gripW = currentX - service.overlayX;
                                        gripH = currentY - service.overlayY;
                                    } else {

                                        gripW = currentX - service.overlayLX;
                                        gripH = currentY - service.overlayLY;
                                    }

                                    Log.d("MotionScroll", "gripW = " + gripW + " / gripH = " + gripH);

                                    service.overlayShown = true;
                                    // The view stays invisible while its bitmap and scroll change;
                                    // pendingTask shows it 50 ms later, provided the drag is still
                                    // active and the view still exists.
                                    service.overlayView.setVisibility(View.INVISIBLE);

                                    if (!service.horizontal) {
                                        // Scrolling by background center minus finger plus grip
                                        // puts the centered icon under the finger. E.g. width
                                        // 1080, currentX 300, gripW 40 and iconSize 96 give
                                        // scrollX 232, so the icon appears at 492 - 232 = 260 =
                                        // currentX - gripW.
                                        service.overlayView.scrollTo(
                                                service.verticalBg.getWidth() / 2 - currentX + gripW - service.iconSize / 2,
                                                (service.verticalBg.getHeight() / 2 - currentY + gripH - service.iconHeight / 2) + service.statusBarHeight);

                                        if (!service.flipped)
                                            service.overlayView.setImageBitmap(service.verticalBg);
                                        else
                                            service.overlayView.setImageBitmap(service.verticalBgFlip);
                                    } else {

                                        service.overlayView.scrollTo(
                                                service.horizontalBg.getWidth() / 2 - currentX + gripW - service.iconSize / 2,
                                                (service.horizontalBg.getHeight() / 2 - currentY + gripH - service.iconHeight / 2) + service.statusBarHeight);

                                        if (!service.flipped)
                                            service.overlayView.setImageBitmap(service.horizontalBg);
                                        else
                                            service.overlayView.setImageBitmap(service.horizontalBgFlip);
                                    }
                                    service.pendingTask = new Runnable() {
                                        public void run() {
                                            if(service.overlayShown && service.overlayView != null) {
                                                service.overlayView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    };
                                    service.handler.postDelayed(service.pendingTask, 50);
                                }
                            }
                        };
                        service.handler.postDelayed(service.pendingAction, service.longPressTimeout);
                    }
                }
                // Returning true keeps this listener receiving the rest of the gesture.
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                currentX = (int)event.getRawX();
                currentY = (int)event.getRawY();

                // Moves only update the preview while dragging; otherwise they just record the
                // finger for the release.
                if(service.overlayShown) {

                    if(!service.horizontal)
                        service.overlayView.scrollTo(
                                service.verticalBg.getWidth()/2 - currentX + gripW - service.iconSize/2,
                                (service.verticalBg.getHeight()/2 - currentY + gripH - service.iconHeight/2) + service.statusBarHeight);
                    else
                        service.overlayView.scrollTo(
                                service.horizontalBg.getWidth()/2 - currentX + gripW - service.iconSize/2,
                                (service.horizontalBg.getHeight()/2 - currentY + gripH - service.iconHeight/2) + service.statusBarHeight);
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL: {
                pressed = false;
                // Cancel drops the pending long-press runnable and clears pressed.
                service.handler.removeCallbacks(service.pendingAction); // cancel the long press
                return true;
            }

            case MotionEvent.ACTION_UP: {

                pressed = false;
                currentX = (int)event.getRawX();
                currentY = (int)event.getRawY();

                if(service.overlayShown) {

                    // The new corner is the finger minus the grip offset.
                    int dropX = currentX - gripW;
                    int dropY = currentY - gripH;

                    if(!service.horizontal) {
                        // Clamps x to [edgeMargin, screenWidth - iconSize - edgeMargin]; e.g.
                        // width 1080, iconSize 96, margin 0 and dropX 1050 give 984.
                        if (dropX < service.edgeMargin)
                            service.overlayX = service.edgeMargin;
                        else if (dropX > service.screenWidth - service.iconSize - service.edgeMargin)
                            service.overlayX = service.screenWidth - service.iconSize - service.edgeMargin;
                        else
                            service.overlayX = dropX;

                        if (dropY < service.edgeMargin)
                            service.overlayY = service.edgeMargin;
                        else if (dropY > service.screenHeight - service.iconHeight - service.edgeMargin)
                            service.overlayY = service.screenHeight - service.iconHeight - service.edgeMargin;
                        else
                            service.overlayY = dropY;

                        // save the new edge positions
                        SharedPreferences.Editor editor = service.prefs.edit();
                        editor.putInt("overlay_x", service.overlayX);
                        editor.putInt("overlay_y", service.overlayY);
                        editor.commit();
                    } else {
                        // Landscape clamps against the swapped axes: screenHeight bounds x and
                        // screenWidth bounds y.
                        if (dropX < service.edgeMargin)
                            service.overlayLX = service.edgeMargin;
                        else if(dropX > service.screenHeight - service.iconSize - service.edgeMargin)
                            service.overlayLX = service.screenHeight - service.iconSize - service.edgeMargin;
                        else
                            service.overlayLX = dropX;

                        if (dropY < service.edgeMargin)
                            service.overlayLY = service.edgeMargin;
                        else if (dropY > service.screenWidth - service.iconHeight - service.edgeMargin)
                            service.overlayLY = service.screenWidth - service.iconHeight - service.edgeMargin;
                        else
                            service.overlayLY = dropY;

                        // save the new edge positions
                        SharedPreferences.Editor editor = service.prefs.edit();
                        editor.putInt("overlay_lx", service.overlayLX);
                        editor.putInt("overlay_ly", service.overlayLY);
                        editor.commit();
                    }

                    service.overlayShown = false;

                    // The normal icon returns 50 ms after release, attached again at the saved
                    // position.
                    service.pendingAction = new Runnable() {
                        public void run() {
                            service.removeOverlay();
                            service.refreshOverlayImage();
                        }
                    };
                    service.handler.postDelayed(service.pendingAction, 50);
                } else {

                    Log.d("MotionScroll", "x = " + currentX + " / y = " + currentY);

                    service.handler.removeCallbacks(service.pendingAction); // cancel the long press

                    int deltaX = startX - currentX, deltaY = startY - currentY;
                    int distanceX = Math.abs(deltaX), distanceY = Math.abs(deltaY);

                    // A release within touchSlop on both axes counts as a tap.
                    if(distanceX < service.touchSlop && distanceY < service.touchSlop) {

                        if(!snapped) {
                            // With blockWhenFullscreen on, a tap toggles the repeat timer. It
                            // starts only when flipped or swipes are enabled, with downward taken
                            // from whether the tap was below the icon's middle, and the icon is
                            // redrawn in either case.
                            if(service.blockWhenFullscreen) {
                                if(!busy) {
                                    if (!service.timerRunning) {
                                        if (service.flipped ||
                                                (!service.flipped && service.swipeEnabled)) {
                                            service.downward = !service.horizontal ?
                                                    currentY > service.overlayY + service.iconHeight / 2 :
                                                    currentY > service.overlayLY + service.iconHeight / 2;
                                            service.startTimer();
                                        }
                                    } else
                                        service.stopTimer(false);
                                    service.updateOverlay();
                                }
                            } else if(!busy) {
                                // Otherwise an unflipped tap with swipes enabled fires one long
                                // swipe at once: below the icon's middle sends it up, above sends
                                // it down.
                                if (service.swipeEnabled && !service.flipped) {
                                    if (!service.horizontal ?
                                            currentY > service.overlayY + service.iconHeight / 2 :
                                            currentY > service.overlayLY + service.iconHeight / 2)
                                        service.performLongSwipeUp();
                                    else
                                        service.performLongSwipeDown();
                                }
                            }
                        }
                    } else if(distanceX > distanceY) { // horizontal gesture

                        if(!busy) {

                            // Horizontal when x moved farther than y; dir is true for a rightward
                            // flick.
                            boolean dir = currentX > startX; // true when moved left to right

                            if(!service.horizontal) {
                                // A parked icon returns to savedOverlayX only on a flick away from
                                // the edge it is parked at, since savedVerticalLeft stores dir as
                                // it was at parking.
                                if(service.verticalMoved) {
                                    if((!service.savedVerticalLeft && dir) || (service.savedVerticalLeft && !dir)) {
                                        service.overlayX = service.savedOverlayX;
                                        service.verticalMoved = false;
                                        service.updateOverlay();
                                    }
                                } else if((service.overlayX < service.screenWidth/2 && dir) || (service.overlayX >= service.screenWidth/2 && !dir)) {
                                    if(service.autoFlip && !service.timerRunning) {
                                        service.flipped = !service.flipped;
                                        service.updateOverlay();
                                    }
                                } else {
                                    service.savedOverlayX = service.overlayX;
                                    // At the right edge a strip 2*iconCenterOffset wide stays
                                    // visible, e.g. 1080 - 38 = 1042.
                                    if (dir)
                                        service.overlayX = service.screenWidth - service.iconCenterOffset * 2;
                                    else
                                        service.overlayX = 0;
                                    service.verticalMoved = true;
                                    service.savedVerticalLeft = dir;
                                    service.updateOverlay();
                                }
                            } else {
                                // Same logic as portrait, measured against screenHeight on the
                                // swapped axes.
                                if(service.horizontalMoved) {
                                    if((!service.savedHorizontalLeft && dir) || (service.savedHorizontalLeft && !dir)) {
                                        service.overlayLX = service.savedOverlayLX;
                                        service.horizontalMoved = false;
                                        service.updateOverlay();
                                    }
                                } else if((service.overlayLX < service.screenHeight/2 && dir) || (service.overlayLX >= service.screenHeight/2 && !dir)) {
                                    if(service.autoFlip && !service.timerRunning) {
                                        service.flipped = !service.flipped;
                                        service.updateOverlay();
                                    }
                                } else {
                                    service.savedOverlayLX = service.overlayLX;
                                    if (dir)
                                        service.overlayLX = service.screenHeight - service.iconCenterOffset * 2;
                                    else
                                        service.overlayLX = 0;
                                    service.horizontalMoved = true;
                                    service.savedHorizontalLeft = dir;
                                    service.updateOverlay();
                                }
                            }
                        }
                    }
                    else { // vertical gesture

                        // Vertical flicks run only for an unparked icon while no timer runs, even
                        // when busy was set at press time.
                        if(!snapped && !service.timerRunning) {

                            // The quick swipe is used only when the release came while touchHeld
                            // was still set and touches were not blocked.
                            if(service.touchHeld && !service.touchBlocked)
                                service.gestureIndex = 0;
                            else
                                service.gestureIndex = 1;

                            // deltaY is start minus end, so a positive value means the finger
                            // moved up.
                            boolean dir = deltaY > 0; // true when moved up
                            if(dir) {
                                if(!service.flipped)
                                    service.performSwipeUp();
                                else
                                    service.performFlingUp();
                            } else {
                                if(!service.flipped)
                                    service.performSwipeDown();
                                else
                                    service.performFlingDown();
                            }
                            // edge snap
                            if(service.autoSnap && !service.flipped) {
                                if (!service.horizontal) {
                                    boolean center = service.overlayX > service.screenWidth/2;
                                    service.savedOverlayX = service.overlayX;
                                    if (center)
                                        service.overlayX = service.screenWidth - service.iconCenterOffset * 2;
                                    else
                                        service.overlayX = 0;
                                    service.verticalMoved = true;
                                    service.savedVerticalLeft = center;
                                    service.updateOverlay();
                                } else {
                                    boolean center = service.overlayLX > service.screenHeight/2;
                                    service.savedOverlayLX = service.overlayLX;
                                    if (center)
                                        service.overlayLX = service.screenHeight - service.iconCenterOffset * 2;
                                    else
                                        service.overlayLX = 0;
                                    service.horizontalMoved = true;
                                    service.savedHorizontalLeft = center;
                                    service.updateOverlay();
                                }
                            }
                        }
                    }
                }
                // Posts a redraw 20 ms later when the flag is set, then clears the flag.
                if(needsTimerStop) {
                    service.pendingAction = new Runnable() {
                        public void run() {
                            service.updateOverlay();
                        }
                    };
                    service.handler.postDelayed(service.pendingAction, 20);
                    needsTimerStop = false;
                }
                // Sets touchBlocked for blockDelay ms, which forces the slow swipe for flicks in
                // that time.
                if(needsScrollUnlock) {
                    service.touchBlocked = true;
                    service.pendingStop = new Runnable() {
                        public void run() {
                            service.touchBlocked = false;
                        }
                    };
                    service.handler.postDelayed(service.pendingStop, service.blockDelay);
                    needsScrollUnlock = false;
                }
                return true;
            }
        }
        // Any other action, such as a second pointer going down, is not consumed.
        return false;
    }
}
