package com.dorrevan.scene.model.composite;

import android.graphics.Bitmap;

import com.dorrevan.scene.data.TimedDirection;
import com.dorrevan.scene.data.Vector3;
import com.dorrevan.scene.model.SceneModel;
import com.dorrevan.scene.model.component.LabelSprite;
import com.dorrevan.scene.model.component.SkyPathRenderer;
import com.dorrevan.scene.util.ColorUtils;
import com.dorrevan.scene.util.TextRenderer;

import sky.RenderConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene node that renders a path together with a ring of hour labels placed along it.
 */
public class HourLabelRing extends SceneModel
{
    /**
     * Each label element uses a bitmap drawn at 128 pixels.
     */
    private static final int labelSize = 128;

    /**
     * The size of the hour labels when the configuration is not active.
     */
    private static final float idleScale = 0.2f;

    /**
     * The size of the hour labels when the configuration is active.
     */
    private static final float activeScale = 0.4f;

    /**
     * Path width factor, scaled by brightness, when the configuration is not active.
     */
    private static final float glowStep = 0.006f;

    /**
     * Path width when the configuration is active.
     */
    private static final float ringWidth = 0.012f;

    /**
     * The 24 hours of the day, repeating the first to make a full ring with uniform arcs.
     */
    private static final int labelCount = 25;

    /**
     * The path along which the labels are placed.
     */
    private final SkyPathRenderer ring;

    /**
     * One label sprite per hour.
     */
    private final List<LabelSprite> labels;

    /**
     * Create a new hour labels ring with bitmaps for each label.
     *
     * @param name     The name of the node in the scene.
     * @param zLevel   The zLevel at which to place the scene node.
     * @param radius   The initial size of the scene node.
     * @param dotStart Start color of the path
     * @param dotEnd   End color of the path
     * @param text     RGBA text color, or null to just use white.
     * @param explicit_24hr_display true for 24-hour labels, false for AM/PM
     */
    public HourLabelRing(String name, int zLevel, float radius, float[] dotStart, float[] dotEnd,
                         float[] text, boolean explicit_24hr_display)
    {
        super(name, zLevel, radius);
        ring = new SkyPathRenderer(name, zLevel, radius, ringWidth, dotStart, dotEnd);
        ring.setScale(radius);
        labels = new ArrayList<>();
        // -1 is all bits set, so with no text color every label is drawn opaque white (alpha and
        // RGB all 255).
        int color = -1;
        if (text != null)
        {
            // The text array is RGBA but argb takes alpha first, so index 3 is passed ahead of the
            // color channels.
            color = ColorUtils.argb(text[3], text[0], text[1], text[2]);
        }
        // Hours 0 to 24 give 25 labels; the last one sits at the same direction as the first,
        // marked with "+", so the ring closes.
        for (int hour = 0; hour < labelCount; hour++)
        {
            String label = formatHourLabel(hour, explicit_24hr_display);
            final TextRenderer.TextTexture bitmap =
                    TextRenderer.renderTextBitmap(label, labelSize, TextRenderer.createTextPaint(color));
            // Labels use a z level 100 times the ring's own, which places them in a separate band
            // from the path.
            LabelSprite node = new LabelSprite(name, zLevel * 100, labelSize, bitmap);
            node.setScale(activeScale);
            node.setVisible(true);
            labels.add(node);
        }
    }

    /**
     * Generate the text for an hour label.
     *
     * @param hour       Current loop iteration from 0 to 24
     * @param is_24_hour true if 24-hour time preference is on, false for AM/PM
     * @return A properly formatted string
     */
    private String formatHourLabel(int hour, boolean is_24_hour)
    {
        if (is_24_hour)
        {
            // Hour 24 is written as "0h+" so it reads as midnight of the next day rather than
            // "24h".
            return hour == 24 ? "0h+" : (String.valueOf(hour) + "h");
        }
        else
        {
            if (hour == 0 || hour == 24)
            {
                // Midnight is "12a", and the repeat at the end of the ring gets a trailing "+".
                return "12a" + (hour == 24 ? "+" : "");
            }
            else if (hour == 12)
            {
                return "12p";
            }
            else if (hour < 12)
            {
                return (String.valueOf(hour) + "a");
            }
            else
            {
                // Afternoon hours wrap to 1 to 11, e.g. hour 15 gives "3p".
                return (String.valueOf(hour - 12) + "p");
            }
        }
    }

    private void updateLabels(List<TimedDirection> arc)
    {
        if (labels != null)
        {
            for (int i = 0; i < labelCount; i++)
            {
                LabelSprite labelNode = labels.get(i);
                // The arc is read every fourth point, so it needs at least (25 - 1) * 4 + 1 = 97
                // entries; a shorter list throws IndexOutOfBounds.
                TimedDirection direction = arc.get(i * 4);
                labelNode.setTranslationSpherical(direction.azimuth, direction.altitude, getLineWidth());
            }
        }
    }

    /**
     * Samples the path at the given point.
     *
     * @param touch The point to sample at.
     * @return A {@link TimedDirection} from the path.
     */
    public TimedDirection nearestSample(Vector3 touch, float rightAngle)
    {
        return ring.nearestSample(touch, rightAngle);
    }

    /**
     * Sets the location of the path and labels from a list of directions; every fourth
     * direction places one label.
     */
    public void updateArc(List<TimedDirection> arc)
    {
        // The path is set before the labels, and both read the same list, so the labels line up
        // with the drawn path.
        ring.setPoints(arc);
        updateLabels(arc);
    }

    /**
     * Update this scene node from the parameters in the current render configuration. Passes
     * down the same config to the child nodes in the composite group.
     *
     * @param config The current configuration to apply to this node.
     */
    @Override
    public void update(RenderConfig config)
    {
        ring.update(config);
        // When inactive the path width follows the zoom factor and narrows by 30% below a 20 degree
        // view angle; e.g. factor 1 at 10 degrees gives 1 * 0.7 * 0.006 = 0.0042.
        ring.setRadius(config.isCompassMode() ? ringWidth :
                config.getZoomFactor() * (config.getViewAngle() < 20 ? 0.7f : 1f) * glowStep);
        labels.forEach(label -> {
            label.update(config);
            label.setHorizontal(config.isCompassMode());
            label.setScale(config.isCompassMode() ? activeScale : idleScale);
            // Inactive labels scale with the zoom factor; active labels keep their size.
            label.setUniformScale(config.isCompassMode() ? 1f : (config.getZoomFactor()));
        });
    }

    /**
     * Adds the background rendering elements of this scene node to the scene collection.
     *
     * @param scene The scene model collection to which this scene node should be added.
     */
    @Override
    public void collectModels(List<SceneModel> scene)
    {
        // Only the labels add background elements; the path contributes none here.
        labels.forEach(l -> l.collectModels(scene));
    }

    /**
     * Adds the component nodes of this scene node to the scene collection.
     *
     * @param scene The scene model collection to which this scene node should be added.
     */
    @Override
    public void collectAllModels(List<SceneModel> scene)
    {
        // The path is added before the labels, so the labels come after it in the scene list.
        ring.collectAllModels(scene);
        labels.forEach(l -> l.collectAllModels(scene));
    }

}
