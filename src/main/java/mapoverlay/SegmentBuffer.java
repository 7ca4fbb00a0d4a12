package mapoverlay;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A path cut into segments (where the body dips below its limit), drawn as one polyline per
 * segment. Polylines are kept and reused between draws; in night mode each gets a black outline
 * beneath it.
 */
public class SegmentBuffer {

    private static final float OUTLINE_WIDTH = 4;

    private final List<List<LatLng>> segments = new ArrayList<>();
    private final List<Polyline> lines = new ArrayList<>();
    private final List<Polyline> outlines = new ArrayList<>();
    private boolean nightMode;

    public SegmentBuffer() {
    }

    public SegmentBuffer(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void startSegment() {
        segments.add(new ArrayList<LatLng>());
    }

    public void addPoint(LatLng point) {
        if (segments.isEmpty()) {
            startSegment();
        }
        segments.get(segments.size() - 1).add(point);
    }

    /** Drops the points and hides the drawn lines; they come back with the next draw. */
    public void clearAndHide() {
        segments.clear();
        for (Polyline line : lines) line.setVisible(false);
        for (Polyline line : outlines) line.setVisible(false);
    }

    /** Removes the drawn lines from the map, so the next draw makes new ones. */
    public void clearPolylines() {
        for (Polyline line : lines) line.remove();
        for (Polyline line : outlines) line.remove();
        lines.clear();
        outlines.clear();
    }

    /** Draws each segment of two or more points; lines left over from an earlier draw stay hidden. */
    public void draw(GoogleMap map, int color, float width, float zIndex) {
        int n = 0;
        for (List<LatLng> segment : segments) {
            if (segment.size() < 2) continue;
            if (n < lines.size()) {
                lines.get(n).setPoints(segment);
                lines.get(n).setVisible(true);
            } else {
                lines.add(map.addPolyline(new PolylineOptions().addAll(segment).color(color).width(width).zIndex(zIndex)));
            }
            if (nightMode) {
                if (n < outlines.size()) {
                    outlines.get(n).setPoints(segment);
                    outlines.get(n).setVisible(true);
                } else {
                    outlines.add(map.addPolyline(new PolylineOptions().addAll(segment).color(Color.BLACK)
                            .width(width + OUTLINE_WIDTH).zIndex(zIndex - 0.1f)));
                }
            }
            n++;
        }
    }
}
