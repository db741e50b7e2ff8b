/*
 * Serializable holder for an event name and three sub-event strings, filled by a chained setter or
 * a bulk setter and read back through plain getters.
 */
package com.lorvinia.mobiruck;

import java.io.Serializable;

public class MobiruckEvent implements Serializable {

    private String event;
    private String eventSub1;
    private String eventSub2;
    private String eventSub3;

    public MobiruckEvent setEvent(String event) {
        this.event = event;
        return this;
    }

    /**
     * When no event name was set earlier, the first sub-event also becomes the event name; a later
     * setEvent call still replaces it.
     */
    public void setSubEvents(String eventSub1, String eventSub2, String eventSub3) {
        if (this.event == null) {
            this.event = eventSub1;
        }
        this.eventSub1 = eventSub1;
        this.eventSub2 = eventSub2;
        this.eventSub3 = eventSub3;
    }

    public String getEvent() {
        return event;
    }

    public String getEventSub1() {
        return eventSub1;
    }

    public String getEventSub2() {
        return eventSub2;
    }

    public String getEventSub3() {
        return eventSub3;
    }
}
