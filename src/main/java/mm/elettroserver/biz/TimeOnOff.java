/*
 * One on/off window of a relay, built by BookProc from a booking: on from tof_on inclusive, off at
 * tof_off. The two ids are -1 when the window comes from no booking.
 */
package mm.elettroserver.biz;

import java.util.Calendar;

import mm.elettroserver.dao.ElettroRelay;

public final class TimeOnOff {

    public ElettroRelay rele = null;
    public int tof_prenota_id = -1;
    public int tof_invariante_id = -1;
    public Calendar tof_on = null;
    public Calendar tof_off = null;

}
