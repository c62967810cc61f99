/*
 * Holds one gravimeter reading: the loop, line and station it belongs to, its time in UTC, the
 * instrument reading, and values derived from it. checkState does the processing. It takes the
 * project's UTC offset, shifts a locally entered time if that offset changed, and checks that the
 * loop, instrument, line and station exist in the project. It then computes observed gravity from
 * the instrument conversion, tidal correction and instrument height, and records a numeric state.
 * Most setters pass the value to the inherited set under the field name, and several also fire
 * "reading.dirtyLoop" or "dirtyAll".
 */
package org.obvorio.surveyapi;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.openide.util.Exceptions;

public class GravityReading extends FSPobject implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;
    /**
     * Set by checkState: 0 disabled; 5 loop, instrument, line or station missing; 1 no reading or
     * time, or station state below 20; 2 observed gravity computed; 3 repeating reading in its
     * loop.
     */
    private int state;
    private String loop, line, station;
    private Date datetime;
    private double reading, residuum, gravity, observedGravity, tidalCorr, instrHeight;
    private String description = "";
    /**
     * Hours added to UTC to get local time; checkState copies it from the project.
     */
    private float gmtDiffHours = 0.0f;
    // flag indicating time was set with just local time known
    private boolean localTimeSet = false;
    /**
     * Makes the offset shift in checkState happen at most once.
     */
    private boolean timeCorrected = false;

    @Override
    public String getName() {
        if (datetime == null) {
            return "";
        }
        // Formatting in a UTC zone prints the shifted instant as the local wall-clock time rather
        // than converting it again to the JVM zone.
        DateFormat df = new SimpleDateFormat("dd/MM HH:mm:ss");
        TimeZone tz = new SimpleTimeZone(0, "Etc/UTC");
        df.setTimeZone(tz);
        return df.format(getLocalDatetime());
    }

    /**
     * Is this reading enabled for display / processing
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void checkState(Project project) {
        // project is dereferenced here, so it must be non-null.
        float oldGmtDiffHours = gmtDiffHours;
        gmtDiffHours = project.getGmtDiffHours();
        if (!timeCorrected && localTimeSet && (oldGmtDiffHours != gmtDiffHours)) {
            // Example: 10:00 entered locally with offset 0 is stored as 10:00 UTC. When the
            // project offset becomes 2, the shift stores 08:00 UTC, so local time still reads
            // 10:00.
            float timeDiff = gmtDiffHours - oldGmtDiffHours;
            Date dd = new Date(datetime.getTime() - (long) (timeDiff * 60.0 * 60.0 * 1000.0));
            this.setDatetime(dd);
            localTimeSet = false;
            timeCorrected = true;
        }

        if (!isEnabled()) {
            setState(0);
            return;
        }

        int newstate = 1;
        //check processed data field content
        boolean isLine = false;
        if ((loop == null) || (project == null)) {
            setState(5);
            return;
        }

        if (project.getLines() != null) {
            isLine = project.getLines().containsKey(line);
        }
        Line theLine = null;
        Station theStation = null;
        // Line and station are resolved by name; an unknown name leaves theLine or theStation
        // null, which leads to state 5 below.
        if (isLine && (station != null)) {
            theLine = project.getLines().get(line);
            boolean isStation = false;
            if (theLine.getStations() != null) {
                isStation = theLine.getStations().getStations().containsKey(station);
            }
            if (isStation) {
                theStation = theLine.getStations().getStations().get(station);
            }
        }

        String inst = null;
        if (project.getLoops().get(loop) == null) {
            // loop for this reading does not exist
            newstate = 5;
            setState(newstate);
            return;
        }
        inst = project.getLoops().get(loop).getInstrument();
        if ((inst == null) || (theLine == null) || (theStation == null)
                || !project.getInstruments().getInstruments().containsKey(inst)) {
            // instrument, line or station not set, or the instrument not in the project
            newstate = 5;
            setState(newstate);
            return;
        }

        if ((reading == 0) || (datetime == null)) {
            // reading or datetime not set
            setState(newstate);
            return;
        }

        newstate = 2;
        Instrument instr = project.getInstruments().getInstruments().get(inst);
        // A positive tidal model number recomputes the correction from the model, and zero or less
        // keeps the stored tidalCorr. Instrument height adds 0.3086 per unit, so 0.5 adds 0.1543.
        if (project.getTidalCorrs() > 0) {
            this.setObservedGravity(reading2gravity(instr) + computeTidalCorr(project)
                                    + this.getInstrHeight() * 0.3086);
        } else {
            this.setObservedGravity(reading2gravity(instr) + this.getTidalCorr()
                                    + this.getInstrHeight() * 0.3086);
        }

        // The observed gravity computed above is kept even when the state ends at 1 here.
        if (project.getLines().get(line).getStations().getStations().get(station).getState() < 20) {
            setState(1);
            return;
        }

        // A repeating reading in the loop overrides state 2 with 3.
        if (project.getLoops().get(loop).isRepeatingReading(this, true)) {
            newstate = 3;
            setState(newstate);
            return;
        }

        setState(newstate);
    }

    public String getLoop() {
        return loop;
    }

    public void setLoop(String loop) {
        set("loop", loop);
    }

    /**
     * Once the loop name is stored, an instrument held in instr from before the reading had a loop
     * is reapplied, so setInstrument files it under that loop.
     */
    public void setLoop(Loop loop) {
        setLoop(loop.getName());
        if (instr != null) {
            setInstrument(instr);
        }
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
        // Disabling clears all derived results and fires "reading.removeResults"; every call,
        // enabling too, fires "reading.dirtyLoop".
        if (!enabled) {
            setResiduum(0);
            setObservedGravity(0);
            setGravity(0);
            getChangeSupport().firePropertyChange("reading.removeResults", null, this);
        }
        getChangeSupport().firePropertyChange("reading.dirtyLoop", null, this);
    }

    public Date getDatetime() {
        return datetime;
    }

    /**
     * Stores the calendar instant plus the default zone's raw offset, ignoring daylight saving:
     * with +1 h, 09:00 UTC becomes 10:00. The field is assigned directly, so no property change
     * fires and localTimeSet is untouched.
     */
    public void setDatetime(Calendar calendar) {
        TimeZone tz = SimpleTimeZone.getDefault();
        datetime = new Date(calendar.getTime().getTime() + tz.getRawOffset());
    }

    /**
     * Clears localTimeSet, so setLocalDatetime must set it after this call.
     */
    public void setDatetime(Date datetime) {
        set("datetime", datetime);
        localTimeSet = false;
        getChangeSupport().firePropertyChange("reading.dirtyLoop", null, this);
    }

    public Date getLocalDatetime() {
        if (this.getDatetime() == null) {
            return null;
        }
        // 1.5 hours gives 5,400,000 ms, so 08:00 UTC reads 09:30 local.
        long gmtDiff = (long) (gmtDiffHours * 60.0 * 60.0 * 1000.0);
        return new Date(this.getDatetime().getTime() + gmtDiff);
    }

    public void setLocalDatetime(Date localDate) {
        long gmtDiff = (long) (gmtDiffHours * 60.0 * 60.0 * 1000.0);
        if (datetime == null) {
            datetime = new Date();
        }
        // Inverse of getLocalDatetime: 09:30 local with offset 1.5 stores 08:00 UTC.
        Date dd = new Date(localDate.getTime() - gmtDiff);
        this.setDatetime(dd);
        // Set after setDatetime, which clears it; checkState relies on it to shift the time if the
        // project offset later changes.
        localTimeSet = true;
        this.objectChanged();
    }

    public double getGravity() {
        return gravity;
    }

    public void setGravity(double gravity) {
        set("gravity", gravity);
    }

    public double getObservedGravity() {
        return observedGravity;
    }

    public void setObservedGravity(double observedGravity) {
        set("observedGravity", observedGravity);
    }

    public double getInstrHeight() {
        return instrHeight;
    }

    public void setInstrHeight(double instrHeight) {
        set("instrHeight", instrHeight);
        getChangeSupport().firePropertyChange("reading.dirtyLoop", null, this);
    }

    public double getReading() {
        return reading;
    }

    public void setReading(double reading) {
        set("reading", reading);
        getChangeSupport().firePropertyChange("reading.dirtyLoop", null, this);
    }

    public String getInstrument() {
        // With a loop set and the mapping created, the instrument comes from the mapping by loop
        // name; otherwise from instr.
        return loop == null || instrumentMapping == null ? instr : instrumentMapping.get(loop);
    }
    private String instr = null;

    /**
     * instrumentMapping is static, so every reading in the same loop sees the same instrument, and
     * setting it on one changes it for all of them.
     */
    public void setInstrument(String instrument) {
        if (instrumentMapping == null) {
            instrumentMapping = new FSPMap<String, String>();
        }
        if (loop == null) {
            instr = instrument;
        } else {
            instrumentMapping.put(loop, instrument);
            getChangeSupport().firePropertyChange("loop.setInstrument", null, instrument);
        }
    }

    public void setInstrument(Instrument instrument) {
        setInstrument(instrument.getSn());
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        // line must be non-null; an equal value returns without firing "dirtyAll".
        if (line.equals(this.line)) {
            return;
        }
        set("line", line);
        getChangeSupport().firePropertyChange("dirtyAll", false, true);
    }

    /**
     * Assigns the field directly with no property change; null leaves it unchanged.
     */
    public void setTheLine(Line theLine) {
        if (theLine != null) {
            this.line = theLine.getName();
        }
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        if (station.equals(this.station)) {
            return;
        }
        set("station", station);
        getChangeSupport().firePropertyChange("dirtyAll", false, true);
    }

    public void setTheStation(Station theStation) {
        if (theStation != null) {
            this.station = theStation.getName();
        }
    }

    public double getResiduum() {
        return residuum;
    }

    public void setResiduum(double residuum) {
        set("residuum", residuum);
    }

    public double getTidalCorr() {
        return tidalCorr;
    }

    public void setTidalCorr(double tidalCorr) {
        set("tidalCorr", tidalCorr);
    }

    /**
     * Uses the station's position when the reading names a line and station and the station has
     * nonzero latitude and longitude; otherwise it uses the project's position. Height is the site
     * height plus instrHeight. When both names are set, the line must exist in the project, since
     * the lookup result is dereferenced.
     */
    public Double computeTidalCorr(Project project) {
        // check if the reading has assigned any station
        Station theStation = null;
        if ((line != null) && (station != null)) {
            theStation = project.getLines().get(line).getStations().getStations().get(station);
        }
        if ((theStation == null)
            || (theStation.getLat() == 0.0)
            || (theStation.getLon() == 0.0)) {
            // project location
            return computeTidalCorr(getDatetime(),
                                    project.getLat(), project.getLon(), project.getHeight() + instrHeight,
                                    project.getTidalCorrs());
        } else {
            // station location
            return computeTidalCorr(getDatetime(),
                                    theStation.getLat(), theStation.getLon(), theStation.getAlt() + instrHeight,
                                    project.getTidalCorrs());
        }
    }

    /**
     * compute tidal correction for given datetime and location
     *
     * @param datetime datetime in UTC
     */
    Double computeTidalCorr(Date datetime, double lat, double lon, double alt, int model) {

        // maps the project tidal model index to the EtgTab model id
        int[] imodel = new int[]{-1, 2, 3, 1, 0};
        double tcorr = 0.0;

        int y, mm, d;
        double h;

        TimeZone tz = new SimpleTimeZone(0, "Etc/UTC");

        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        df.setTimeZone(tz);
        // Each part comes from the date printed in UTC, so the parts match the UTC instant.
        y = Integer.valueOf(df.format(datetime));
        df = new SimpleDateFormat("MM");
        df.setTimeZone(tz);
        mm = Integer.valueOf(df.format(datetime));
        df = new SimpleDateFormat("dd");
        df.setTimeZone(tz);
        d = Integer.valueOf(df.format(datetime));
        df = new SimpleDateFormat("HH");
        df.setTimeZone(tz);
        h = Long.valueOf(df.format(datetime));
        df = new SimpleDateFormat("mm");
        df.setTimeZone(tz);
        double i = Long.valueOf(df.format(datetime));
        df = new SimpleDateFormat("ss");
        df.setTimeZone(tz);
        double s = Long.valueOf(df.format(datetime));
        // Decimal hours: 14:30:36 gives 14 + 30/60 + 36/3600 = 14.51.
        h += i / 60.0;
        h += s / 3600.0;

        try {
            // Through imodel, project model 3 becomes EtgTab id 1.
            tcorr = EtgTab.get_etc_component(imodel[model],
                                             lat, lon, alt, 0.0, 0.0, 0, y, mm, d, h);
        } catch (FileNotFoundException ex) {
            // A missing data file is reported and the correction stays 0.0.
            Exceptions.printStackTrace(ex);
        }

        return tcorr;
    }

    /**
     * Null without an instrument; otherwise the instrument converts the raw reading.
     */
    public Double reading2gravity(Instrument instrument) {
        if (instrument == null) {
            return null;
        }
        return instrument.reading2gravity(reading);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        set("description", description);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        set("state", state);
        // Every state change is announced as "readings" with this reading as the new value.
        getChangeSupport().firePropertyChange("readings", null, this);
    }
    /**
     * Loop name to instrument serial number, shared by all readings.
     */
    public static FSPMap<String, String> instrumentMapping;
}
