/*
 * Converts the Hour, HalfHour and QuarterHour events of a DaySchedule into TimedDirection points.
 * An empty list gets new objects appended; a filled list has its entries overwritten in order.
 * Afterwards the list must hold exactly EXPECTED_POINT_COUNT entries.
 */
package com.dorrevan.scene.data;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;

import java.util.List;

public class HourlyDataBuilder {
    /**
     * Evaluates to 97; any other final list size makes fillHourlyList throw.
     */
    public static final int EXPECTED_POINT_COUNT = 24*4+1;

    public static void fillHourlyList(List<TimedDirection> hourlyList, DaySchedule daySchedule){
        int count = 0;
        // Read once before the loop, so after the first append every later event still appends
        // rather than switching to the update path.
        boolean isEmpty = hourlyList.isEmpty();
        for(CelestialEvent event : daySchedule.getEvents()){
            switch (event.getOwner()){

                case Hour:
                case HalfHour:
                case QuarterHour:

                    if(isEmpty){//fill it
                        hourlyList.add(
                                new TimedDirection(event.getTrueAzimuth(), event.getDeltaAltitude(), event.getTimeMillis())
                        );
                    }
                    else { //update it
                        // Reuses the object at index count, matching entries to events by order; a
                        // list shorter than the number of matching events makes get throw
                        // IndexOutOfBoundsException.
                        hourlyList.get(count).setAngles(event.getTrueAzimuth(), event.getDeltaAltitude(), event.getTimeMillis());
                        count++;
                    }


                    break;
                default:

                    break;
            }
        }

        if(hourlyList.size()!=EXPECTED_POINT_COUNT){
            // Events with any other owner are skipped and do not count toward this size.
            throw new RuntimeException("List size :"+hourlyList.size()+" is not expected size of "+EXPECTED_POINT_COUNT);
        }
    }
}
