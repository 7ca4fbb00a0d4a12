/*
 * Turns CelestialSky change notifications into HUD state. Each change posts a runnable to the
 * owning SceneViewHUD's Handler, which reads the sky at the moment it runs. It then pushes the
 * interpolation labels, body positions and marker visibility into the view without invalidating
 * it.
 */
package com.dorrevan.scene.view;

import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.dorrevan.scene.model.composite.CelestialSky;

class InterpreterObserver implements CelestialSky.SkyListener
{
    final SceneViewHUD owner;
    /**
     * When true, all markers are hidden while the labels and positions still update.
     */
    private boolean suppressed;

    InterpreterObserver(final SceneViewHUD owner)
    {
        this.owner = owner;
        this.suppressed = false;
    }

    @Override
    public void onSkyChanged(CelestialSky sky)
    {
        owner.handler.post(() -> {

            long nextSunEventTime = sky.getSunEventId();
            long nextMoonEventTime = sky.getMoonEventId();

            // −1 means there is no next event; the label is then hidden and its text stays empty.
            owner.setShowSunInterpolation(sky.isSunPathEnabled() && nextSunEventTime != -1);
            owner.setShowMoonInterpolation(sky.isMoonPathEnabled() && nextMoonEventTime != -1);

            String sunText = "", moonText = "";

            if (nextSunEventTime != -1)
            {
                // The owner's shared Time serves both events, so each one is set, normalized and
                // formatted before the next overwrites it.
                owner.time.set(nextSunEventTime);
                owner.time.normalize(false);
                String timeText = owner.sunTimePrefix + FormatUtil.formatTime(owner.getContext(), owner.time);
                sunText = timeText;
            }

            if (nextMoonEventTime != -1)
            {
                owner.time.set(nextMoonEventTime);
                owner.time.normalize(false);
                String timeText = owner.moonTimePrefix + FormatUtil.formatTime(owner.getContext(), owner.time);
                moonText = timeText;
            }

            owner.setInterpolationText(sunText, moonText);
            owner.setBodyPositions(sky.getSunPos().getAzimuth(), sky.getSunPos().getAltitude(), sky.getMoonPos().getAzimuth(), sky.getMoonPos().getAltitude(), sky.getMwBandPos().getAzimuth(), sky.getMwBandPos().getAltitude());

            if (suppressed)
                owner.setShownBodies(false, false, false);
            else
                owner.setShownBodies(sky.isSunOnScreen() && sky.isSunVisible(), sky.isMoonOnScreen() && sky.isMoonVisible(), sky.isMwBandOnScreen() && sky.isMwBandVisible());
        });
    }


    public void setSuppressed(boolean flag)
    {
        suppressed = flag;
    }
}
