/*
 * Reads text exports from gravity meters, GNSS software and spreadsheets out of a Scanner and
 * merges their content into a Project. Each import method first scans for a recognisable header
 * line and returns an error message if none is found. It then parses the following rows into the
 * project's lines, stations, loop readings, coordinates or terrain points, creating missing lines
 * and stations on the way. At the end it marks the project dirty and returns a summary that
 * callers can show as HTML. The public status field records whether the last call succeeded.
 */
package org.obvorio.surveyapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.openide.util.Exceptions;

public class Import{
  
  /**
   * Value of status after a successful import.
   */
  public static final int OK = 0;
  /**
   * Value of status after an import that stopped early with an error message.
   */
  public static final int ERROR = 1;
  
  /**
   * Every return path of each import method sets this field, so a caller reads it right after the
   * call to tell a summary from an error text.
   */
  public int status = OK;
  
  /**
   * Reads a CG-5 survey dump into the named loop, creating the loop, instrument, lines and
   * stations if needed. Header lines starting with "/" set time offset, tide flag, instrument and,
   * if rewriteParms is true, the project location. A "/-" line defines the column order. Data rows
   * become readings keyed by their timestamp.
   */
  public String importCG5(Project prj, String loop, Scanner scan, boolean rewriteParms){
    
    ArrayList<String> columnNames = null;
    String s = null;
    StringTokenizer st;
    String key;
    Date datetime;   
    int readings = 0;
    int occupations = 0;
    int newlines = 0;
    int newstations = 0;
    boolean okfile = false;
    boolean tideCorrFlag = true;
    
    // The first non-empty line must contain the CG-5 marker; any other first line breaks out with
    // okfile still false.
    while(scan.hasNext() && !okfile){
      s = scan.nextLine();
      if (s.equals("")) continue;
      if (!s.contains("CG-5 SURVEY")) break;
      okfile = true;
    }
    if (!okfile){
      scan.close();
      status = ERROR;
      return "Not a CG-5 TXT file. Please, dump a correct file and try again.";
    }
    
    double gmt_diff = 0;
    Instrument inst = null;
    Line line = null;
    Station station = null;
    Loop loop1 = null;
    GravityReading reading, lastReading;
    lastReading = null;
    
    // The loop is looked up by name, so importing again into an existing loop adds to or
    // overwrites its readings rather than starting a new loop.
    if (!prj.getLoops().containsKey(loop)){
      loop1 = new Loop();
      loop1.setName(loop);
      prj.getLoops().put(loop, loop1);
      prj.getChangeSupport().firePropertyChange("loops", null, prj.getLoops());
    }
    loop1 = prj.getLoops().get(loop);
    // Line name used when rows have no LINE column; "Line " rows replace it and it stays in force
    // for all later rows.
    String global_line = "0";
    
    while(scan.hasNext()){
      s = scan.nextLine();
      if (s.equals("")) continue;
      
      if (s.charAt(0)=='/'){ // header line
        // A "/" line whose second character is not "-" is a keyword header; "/-" lines are column
        // title rows, handled in the else branch.
        if (s.charAt(1)!='-'){
          
          StringTokenizer stk = new StringTokenizer(s, "/ \t");
          
          if (stk.countTokens()<2) continue;
          key = stk.nextToken();
          
          if (key.equals("GMT")){
            key = stk.nextToken();
            if (!key.equals("DIFF.:")) continue;
            // GMT offset in hours, added later to every parsed timestamp.
            gmt_diff = Double.valueOf(stk.nextToken());
            continue;
          }
          
          if (key.equals("Tide")) {
            key = stk.nextToken();
            if (!key.equals("Correction:")) continue;
            // When the dump says tide correction was applied, each reading later has its TIDE
            // value subtracted.
            tideCorrFlag = stk.nextToken().equalsIgnoreCase("YES");
            continue;
          }
                    
          // The third token after the key is taken as the serial number; instruments are shared
          // project-wide and keyed by that serial.
          if (key.equals("Instrument")){
            key = stk.nextToken();
            key = stk.nextToken();
            String sn = stk.nextToken();
            if (!prj.getInstruments().getInstruments().containsKey(sn)){
              Instrument inst1 = new Instrument();
              inst1.setSn(sn);
              inst1.setProject(prj);
              inst1.setType(2);
              prj.getInstruments().getInstruments().put(sn, inst1);
            }
            inst = prj.getInstruments().getInstruments().get(sn);
            continue;
          }
          
          // GMT, tide and instrument headers are read in every import; only the location headers
          // below depend on rewriteParms.
          if (!rewriteParms) continue;
          
          if (key.equals("LONG:")){
            double lon = Double.valueOf(stk.nextToken());
            // The token after the number is a hemisphere letter; "W" stores the longitude as
            // negative.
            if (stk.nextToken().equalsIgnoreCase("W")) lon = -lon;
            prj.setLon(lon);
            continue;
          }

          if (key.equals("LAT:")){
            double lat = Double.valueOf(stk.nextToken());
            if (stk.nextToken().equalsIgnoreCase("S")) lat = -lat;
            prj.setLat(lat);
            continue;
          }
          
          if (key.equals("ZONE:")){
            int zone = Integer.valueOf(stk.nextToken());
            prj.setUtmZone(zone);
            continue;
          }
          
        }else{
          
          // Tokens between "/" and "-" characters become the column names. Their positions index
          // the whitespace-separated fields of each data row. A later title row replaces the whole
          // list.
          StringTokenizer toks = new StringTokenizer(s, "/-");
          
          if (toks.countTokens() < 10) continue;
          columnNames = new ArrayList<>();
          
          while (toks.hasMoreTokens()){
            columnNames.add(toks.nextToken());           
          }
          continue;
        }
      }else{
        
        if (s.trim().startsWith("Line ")){
                    // Hemisphere letters are dropped, and W or S makes the value negative. The
                    // result is truncated toward zero: "12.5W" becomes "12.5", then -12.5, then
                    // "-12".
                    String sl = s.substring(5).trim();
                    double sign = 1.0;
                    if (sl.contains("W") || sl.contains("S")) sign = -1.0;
                    sl = sl.replace("W", "");
                    sl = sl.replace("E", "");
                    sl = sl.replace("S", "");
                    sl = sl.replace("N", "");
                    double d = Double.valueOf(sl);
          global_line = ""+(long)(d*sign);
          continue;
        }
        
        // Data rows are ignored until both a column list and an instrument have been seen.
        if (columnNames!=null && inst != null){
          st = new StringTokenizer(s);
          // Rows with fewer fields than columns are skipped; extra trailing fields are allowed.
          if (st.countTokens() < columnNames.size()) continue;
          
          ArrayList<String> values= new ArrayList<>();
          while (st.hasMoreTokens()) values.add(st.nextToken());
          
          String line_s = global_line;
          // Same hemisphere handling as for "Line " rows: "12.5W" gives the line name "-12".
          if (columnNames.contains("LINE")){
                    String sl = values.get(columnNames.indexOf("LINE"));
                    double sign = 1.0;
                    if (sl.contains("W") || sl.contains("S")) sign = -1.0;
                    sl = sl.replace("W", "");
                    sl = sl.replace("E", "");
                    sl = sl.replace("S", "");
                    sl = sl.replace("N", "");
                    double d = Double.valueOf(sl);
            line_s = ""+(long)(d*sign);
          }
          
          // station_s stays null when there is no STATION column; the LAT/LONG search below then
          // picks a name.
          String station_s = null;
          if (columnNames.contains("STATION")){
                    String sl = values.get(columnNames.indexOf("STATION"));
                    double sign = 1.0;
                    if (sl.contains("W") || sl.contains("S")) sign = -1.0;
                    sl = sl.replace("W", "");
                    sl = sl.replace("E", "");
                    sl = sl.replace("S", "");
                    sl = sl.replace("N", "");
                    double d = Double.valueOf(sl);
            station_s = ""+(long)(d*sign);
          }
          
          double lat=0;
          if (columnNames.contains("LAT")){
            lat = Double.valueOf(values.get(columnNames.indexOf("LAT")));
          }
          
          double lon=0;
          if (columnNames.contains("LONG")) {
            lon = Double.valueOf(values.get(columnNames.indexOf("LONG")));
          }
          
          // GRAV., TIDE, DATE and TIME are looked up without a presence check, unlike LINE,
          // STATION, LAT and LONG.
          double greading = Double.valueOf(values.get(columnNames.indexOf("GRAV.")));
          
          double tidal_corr = Double.valueOf(values.get(columnNames.indexOf("TIDE")));
          
          try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TimeZone tz = new SimpleTimeZone(0, "Etc/UTC");
            df.setTimeZone(tz);
            // Dates are tried year-first. A day-first date such as "25/03/2020" parses to a year
            // near 25, which falls before 1900 and triggers the day-first retry.
            datetime = df.parse(values.get(columnNames.indexOf("DATE")) + " " + values.get(columnNames.indexOf("TIME")));
            if (datetime.before(df.parse("1900/01/01 00:00:00"))){
              df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
              df.setTimeZone(tz);
              datetime = df.parse(values.get(columnNames.indexOf("DATE")) + " " + values.get(columnNames.indexOf("TIME")));
            }
            // Shifts by the GMT offset in hours. For example, 2.5 adds 2.5 × 3,600,000 = 9,000,000
            // ms.
            datetime.setTime((long)(datetime.getTime() + gmt_diff * 1000 * 60 * 60));
          } catch (ParseException ex) {
            // Rows whose date or time cannot be parsed are dropped without counting.
            continue;
          }
          
          if (!prj.getLines().containsKey(line_s)){
            line = new Line();
            line.setName(line_s);
            prj.getLines().put(line_s, line);
            newlines++;
            prj.getChangeSupport().firePropertyChange("lines", null, prj.getLines());
          }
          line = prj.getLines().get(line_s);

          // With no STATION column, a station on the current line with exactly equal lat and lon
          // is reused.
          if ((station_s == null) && columnNames.contains("LAT") && columnNames.contains("LONG")){
            String stk = null;
            // Stations are walked in key order via firstKey/higherKey until a match is found or
            // the keys run out.
            if (!line.getStations().getStations().isEmpty()) stk = line.getStations().getStations().firstKey();
            while (stk != null){
              Station stat = line.getStations().getStations().get(stk);
              if ((stat.getLat()==lat) && (stat.getLon()==lon)) {
                station_s = stk;
                break;
              }
              stk = line.getStations().getStations().higherKey(stk);
            }
            // Otherwise the smallest unused integer name is chosen. With stations "0" and "1"
            // present, the new name is "2".
            if (station_s == null){
              int ss = 0;
              while (line.getStations().getStations().containsKey(""+ss)) ss++;
              station_s = ""+ss;
            }
          }
          
          if (!line.getStations().getStations().containsKey(station_s)){
            station = new Station();
            station.setName(station_s);
            station.setLine(line_s);
            // Coordinates are only set on newly created stations; existing stations keep theirs.
            if (columnNames.contains("LAT") && columnNames.contains("LONG")){
              station.setLat(lat);
              station.setLon(lon);
            }
            line.getStations().getStations().put(station_s, station);
            newstations++;
          }
          station = line.getStations().getStations().get(station_s);
          
          if (loop1.getReadings()==null) loop1.setReadings(new GravityReadings());
          
          // Readings are keyed by timestamp. A row with the same time as an existing reading
          // updates that reading instead of adding one, yet it still counts in readings.
          if (!loop1.getReadings().getReadings().containsKey(datetime)){
            reading = new GravityReading();
            reading.setLoop(loop1);
            reading.setDatetime(datetime);
            reading.setLine(line_s);
            reading.setStation(station_s);
            loop1.getReadings().getReadings().put(datetime,reading);
          }

          reading = loop1.getReadings().getReadings().get(datetime);
          // The loop keeps the instrument of the first import that reached a data row; later
          // serials do not replace it.
          if (loop1.getInstrument() == null) loop1.setInstrument(inst.getSn());
          reading.setLine(line_s);
          reading.setStation(station_s);
          // Stored value removes the tide term when the dump reports tide correction applied. For
          // example, 4123.456 with TIDE 0.078 gives 4123.378.
          reading.setReading(greading - (tideCorrFlag ? tidal_corr : 0));
          reading.setTidalCorr(tidal_corr);
          
          // When the station or line changes, the previous reading closes a run of consecutive
          // readings at one station and is enabled. For stations A, A, B, B, A, the 2nd and 4th
          // readings are enabled here.
          if (lastReading!=null && (!lastReading.getStation().equals(station_s)
                  || !lastReading.getLine().equals(line_s))) {
            lastReading.setEnabled(true);
            occupations++;
          }
          readings++;
          lastReading = reading;
        }
      }
    }
    scan.close();
    // The final run has no following change, so its last reading is enabled here. In the A, A, B,
    // B, A example this is the 5th reading, giving 3 occupations.
    if (lastReading != null) {
      lastReading.setEnabled(true);
      occupations++;
    }

    prj.dirtyAll();
    status = OK;
    return "<html>Imported "+readings+" readings on "+occupations+" stations occupations.<br>"
            +"Created "+newlines+" new lines and "+newstations+" new stations.";
  }
  
  /**
   * import Scintrex CG-3 format file, data by Line / Occupation / Autograv records, 
   * Scintrex V5.2
   * @param prj
   * @param loop
   * @param scan
   * @return 
   */
  
  public String importCG3(Project prj, String loop, Scanner scan, boolean rewriteParms){
    
    // The loop below stops with s holding the first AUTOGRAV header line.
    String s="";
    boolean okfile = false;
    boolean tideCorrFlag = true;
    int newlines = 0;
    int newstations = 0;
    int readings = 0;
    int occupations = 0;
    
    // Unlike the CG-5 check, non-matching lines before the marker are skipped rather than
    // rejected.
    while(scan.hasNext() && !okfile){
      s = scan.nextLine();
      if (s.equals("")) continue;
      if (s.contains("SCINTREX V5.2       AUTOGRAV")){
        okfile = true;
        break;
      }
    }
    
    if (!okfile){
      status = ERROR;
      return "Not a CG-3 TXT file. Please, dump a correct file and try again.";
    }
    
    double gmt_diff = 0;
    Instrument inst = null;
    Line line = null;
    Station station = null;
    Loop loop1 = null;
    GravityReading reading, lastReading;
    lastReading = null;
    // Line name and date come from the AUTOGRAV header block and apply to all following data rows
    // until the next block.
    String line_s = null;
    String datestr = "";
    
    if (!prj.getLoops().containsKey(loop)){
      loop1 = new Loop();
      loop1.setName(loop);
      prj.getLoops().put(loop, loop1);
      prj.getChangeSupport().firePropertyChange("loops", null, prj.getLoops());
    }
    loop1 = prj.getLoops().get(loop);
    
    // Starts true so that the first pass reuses the header line already in s instead of reading
    // past it.
    boolean line_scanned = true;
    String[] st;
    
    while(scan.hasNext()){
      if (!line_scanned) s = scan.nextLine();
      line_scanned = false;
      if (s.trim().equals("")) continue;
      
      if (s.contains("SCINTREX V5.2       AUTOGRAV")){
        
        // Reads header lines up to and including the column title row. Each line is split on runs
        // of spaces and searched for "key value" pairs.
        while (scan.hasNextLine() && !s.contains("Station  Grav.     SD.   Tilt x  Tilt y    Temp.    E.T.C.  Dur  # Rej     Time")){
        
          s = scan.nextLine();
        
        //split fields by space
        
          st = s.split(" +");
          int i=0;
          // Stopping one before the end guarantees that a key always has a value token after it.
          while(i<st.length-1){
            String key = st[i];

            if (key.equals("GMT")){
              i++;
              key = st[i];
              if (!key.equals("Difference:")) continue;
              i++;
              // Offset is written with an "hr" suffix, which is stripped before parsing it as
              // hours.
              gmt_diff = Double.valueOf(st[i].replaceFirst ("hr", ""));
              i++;
              continue;
            }

            if (key.equals("Line:")){
              i++;
              // Only the first "." is removed from the line value. For example, "10.5" becomes
              // "105".
              line_s = st[i].replaceFirst("\\.", "");
              i++;
              continue;
            }

            // Only the Date: on a line that also has Line: is used as the date for data rows.
            if (key.equals("Date:") && s.contains("Line:")){
              i++;
              datestr = st[i];
              i++;
              continue;
            }

            if (key.equals("Ser")){
              i++;
              key = st[i];
              if (!key.equals("No:")) continue;
              i++;
              String sn = st[i];
              if (!prj.getInstruments().getInstruments().containsKey(sn)){
                Instrument inst1 = new Instrument();
                inst1.setSn(sn);
                inst1.setProject(prj);
                // CG-3 instruments are registered with type 1, CG-5 ones with type 2.
                inst1.setType(1);
                prj.getInstruments().getInstruments().put(sn, inst1);
              }
              inst = prj.getInstruments().getInstruments().get(sn);
              i++;
              continue;
            }
            
            if (!rewriteParms) {
              i++;
              continue;
            }
            
            if (key.equals("Deg.Longitude:")){
              i++;
              // Longitude from this header is stored with its sign flipped.
              double lon = -Double.valueOf(st[i]);
              prj.setLon(lon);
              i++;
              continue;
            }

            if (key.equals("Deg.Latitude:")) {
              i++;
              double lat = Double.valueOf(st[i]);
              prj.setLat(lat);
            }
            
            i++;
          }
        }
      }else{
        // Data rows before any serial-number header are skipped.
        if (inst == null) continue;
        
        st = s.trim().split(" +");
        // Fields used below: 0 station, 1 gravity, 6 tide, 9 time; at least 10 fields are needed.
        if (st.length < 10) continue;
        
        String station_s;
        String sl = st[0];
        double sign = 1.0;
        if (sl.contains("W") || sl.contains("S")) sign = -1;
        sl = sl.replace("W", "");
        sl = sl.replace("E", "");
        sl = sl.replace("S", "");
        sl = sl.replace("N", "");
        double d = Double.valueOf(sl);
        // Hemisphere letters are handled as in importCG5, but the value is cut to an int.
        station_s = ""+(int)(d*sign);

        // A "*" mark on the gravity value is removed before parsing.
        double greading = Double.valueOf(st[1].replaceFirst("\\*", ""));
          
        double tidal_corr = Double.valueOf(st[6]);

          Date datetime;
          try {
            SimpleDateFormat df;
            df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            TimeZone tz = new SimpleTimeZone(0, "Etc/UTC");
            df.setTimeZone(tz);
            // The time field is joined with the date from the last header block; the same
            // before-1900 day-first retry as in importCG5 follows.
            datetime = df.parse(datestr + " " + st[9]);
            if (datetime.before(df.parse("1900/01/01 00:00:00"))){
              df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
              df.setTimeZone(tz);
              datetime = df.parse(datestr + " " + st[9]);
            }
            datetime.setTime((long)(datetime.getTime() + gmt_diff * 1000 * 60 * 60));
          } catch (ParseException ex) {
            continue;
          }
          
          if (!prj.getLines().containsKey(line_s)){
            line = new Line();
            line.setName(line_s);
            prj.getLines().put(line_s, line);
            newlines++;
            prj.getChangeSupport().firePropertyChange("lines", null, prj.getLines());
          }
          line = prj.getLines().get(line_s);
          
          if (!line.getStations().getStations().containsKey(station_s)){
            station = new Station();
            station.setName(station_s);
            station.setLine(line_s);
            line.getStations().getStations().put(station_s, station);
            newstations++;
          }
          station = line.getStations().getStations().get(station_s);
          
          if (loop1.getReadings()==null) loop1.setReadings(new GravityReadings());
          
          if (!loop1.getReadings().getReadings().containsKey(datetime)){
            reading = new GravityReading();
            reading.setLoop(loop1);
            reading.setDatetime(datetime);
            reading.setLine(line_s);
            reading.setStation(station_s);
            loop1.getReadings().getReadings().put(datetime,reading);
            // Unlike importCG5, readings counts only newly created timestamps, not rows that
            // overwrite an existing one.
            readings++;
          }
          reading = loop1.getReadings().getReadings().get(datetime);
          if (loop1.getInstrument() == null) loop1.setInstrument(inst.getSn());
          reading.setLine(line_s);
          reading.setStation(station_s);
          reading.setReading(greading - (tideCorrFlag ? tidal_corr : 0));
          reading.setTidalCorr(tidal_corr);
          
          if (lastReading!=null && (!lastReading.getStation().equals(station_s) 
                  || !lastReading.getLine().equals(line_s))) {
            lastReading.setEnabled(true);
            occupations++;
          }
          lastReading = reading;
      }
    }
    scan.close();
    if (lastReading != null) {
      lastReading.setEnabled(true);
      occupations++;
    }
    
    loop1.groupSelectReadings(-1);
    loop1.groupSelectReadings(0);
    
    prj.dirtyAll();
    status = OK;
    return "<html>Imported "+readings+" readings on "+occupations+" stations occupations.<br>"
            +"Created "+newlines+" new lines and "+newstations+" new stations.";
  }

  /**
   * Reads station coordinates, and terrain corrections if present, from a delimited text file with
   * a header row. Rows go to the line named in a "Line" column, or to l when there is none. Column
   * names are matched against a fixed set of alternatives.
   */
  public String importCoordsCSV(Project prj, Line l, Scanner scan){
    
    String s=null;
    String[] st;
    boolean importTerrain = false;
    ArrayList<String> columnNames;
    boolean okfile = false;
    int coords = 0;
    int tercors = 0;
    int newlines = 0;
    int newstations = 0;
    Line line = l;
    
    // The header is the first line containing "Station"; lines before it are ignored.
    while(scan.hasNext() && !okfile){
      s = scan.nextLine();
      if (s.contains("Station")){
        okfile = true;
      }
    }
    
    if (!okfile){
      status = ERROR;
      return "Not a properly formatted file. Please, prepare a correct file and try again.";
    }
    
    // Tries ";" first, where a decimal comma is assumed, and falls back to "," with a decimal
    // point. Either way the header must yield at least four columns.
    String delimiter = ";";
    StringTokenizer stk = new StringTokenizer(s, delimiter);
    String decimalPoint = ",";
    if (stk.countTokens()<4) {
      delimiter = ",";
      stk = new StringTokenizer(s, delimiter);
      decimalPoint = ".";
      if (stk.countTokens()<4) {
        status = ERROR;
        return "Not a properly formatted file. Please, prepare a correct file and try again.";
      }
    }

    columnNames = new ArrayList<>();
    while (stk.hasMoreTokens()){
      columnNames.add(stk.nextToken());           
    }
    
    while(scan.hasNext()){
      s = scan.nextLine();
      if (delimiter.equals(";")){
        // Converts semicolon rows to comma rows with decimal points. For example, "7;12,5;1,25"
        // becomes "7,12.5,1.25".
        s = s.replace(",", ".");
        s = s.replace(";", ",");
      }
      // The -1 limit keeps trailing empty fields, so rows ending in empty cells still have the
      // full field count.
      st = s.split(",", -1);
      if (st.length < columnNames.size()) continue;
      
      FSPMap<String,String> results = new FSPMap<>();
      
      for (int i=0; i<columnNames.size(); i++) results.put(columnNames.get(i), st[i]);          

      String station = results.get("Station");

      String altStr = results.get("Altitude");
      
      if (altStr == null) altStr = results.get("Elevation");
      
      if (altStr == null) altStr = results.get("Alt");
      
      String lonStr = results.get("Longitude");
      
      if (lonStr == null) lonStr = results.get("Lon");
      
      String latStr = results.get("Latitude");
      
      if (latStr == null) latStr = results.get("Lat");
      
      String terrStr = results.get("Terrain corr.");
      
      if (terrStr == null) terrStr = results.get("Terrain");
      
      if (terrStr == null) terrStr = results.get("Terrain correction");
      
      // Terrain import is decided row by row from whether the lookup found any of the terrain
      // column names.
      if (terrStr != null) importTerrain = true;
      else importTerrain = false;
      
      String utmxStr = results.get("UTMX");
      
      if (utmxStr == null) utmxStr = results.get("Easting");

      String utmyStr = results.get("UTMY");
      
      if (utmyStr == null) utmyStr = results.get("Northing");
      
      double utmx = 0, utmy = 0;
      
      // When latitude or longitude is missing, Easting/Northing are used. "UTM" is then stored as
      // a marker in lonStr and latStr so later steps take the UTM path.
      if (lonStr == null || latStr == null){
        //try to read UTM coordinates
        if (utmxStr == null || utmyStr == null) continue;
          
        utmx = Double.valueOf(utmxStr);

        utmy = Double.valueOf(utmyStr);
        
        lonStr = "UTM";
        latStr = "UTM";            
      }
      
      if (altStr == null || lonStr == null || latStr == null) continue;

      Double alt = Double.valueOf(altStr);
      
      Double lon = 0.0, lat = 0.0;

      if (!lonStr.equals("UTM")){
        lon = Double.valueOf(lonStr);
  
        lat = Double.valueOf(latStr);
      }
      
      Double terr = null;
      
      if (importTerrain) terr = Double.valueOf(terrStr);
      
      String newline = null;
      
      // A "Line" value switches the target line for this and later rows, creating the line if
      // unknown.
      newline = results.get("Line");
            
      if (newline!=null){
        if (prj.getLines().containsKey(newline)){
          line = prj.getLines().get(newline);
        }else{
          line = new Line();
          line.setName(newline);
          line.setProject(prj);
          prj.getLines().put(newline, line);
          newlines++;
        }
      }else if (line==null){
        status = ERROR;
        return "No \"Line\" column in the import file.";          
      }
      
      Station station_obj = null;
      
      if (line.getStations().getStations().containsKey(station)){
        station_obj = line.getStations().getStations().get(station);
      } else {
        station_obj = new Station();
        station_obj.setName(station);
        station_obj.setLine(line.getName());
        line.getStations().getStations().put(station_obj.getName(), station_obj);
        newstations++;
      }    

      if (lonStr.equals("UTM")){
        try {
          // A failed UTM conversion aborts the import with an error; earlier rows stay applied.
          station_obj.setCoordsFromUTM(prj, utmx, utmy);
        } catch (Exception ex) {
          Exceptions.printStackTrace(ex);
          status = ERROR;
          return "Coordinates transformation exception. Check your import file.";
        }
        station_obj.setAlt(alt);
        coords++;
      } else
        if (Math.abs(lat-station_obj.getLat())>1e-6 
          || Math.abs(lon-station_obj.getLon())>1e-6 
          || Math.abs(alt-station_obj.getAlt())>1e-6) {
          station_obj.setLatitude(lat);
          station_obj.setLongitude(lon);
          station_obj.setElevation(alt);
          coords++;
        }

      if (importTerrain){
        station_obj.setTerrainCorrection(terr);
        tercors++;
      }
    }

    // A single "lines" change event is fired after all rows instead of one per new line.
    prj.getChangeSupport().firePropertyChange("lines", null, prj.getLines());

    prj.dirtyAll();
    status = OK;
    return "<html>Imported "+coords+" coordinates and "+tercors+" terrain corrections<br>"
            +"added "+newlines+" new lines and "+newstations+" new stations.";
  }

  /**
   * import GNSS Solutions export file and add coordinates to selected Line.
   * @param prj
   * @param l
   * @param scan
   * @return 
   */
  
  public String importCoordsGNSS(Project prj, Line l, Scanner scan){
    
    // Reads adjusted points from a tab-separated GNSS export and stores their degree-minute-second
    // positions and heights on stations of line l.
    String s=null;
    boolean okfile = false;
    ArrayList<String> columnNames;
    int newstations = 0;
    int coords = 0;
    
    // The header must be the first non-empty line; the loop breaks after it whether or not it
    // contains the marker column.
    while(scan.hasNext() && !okfile){
      s = scan.nextLine();
      if (s.equals("")) continue;
      okfile = s.contains("Surv_Horz_Conf");
      break;
    }
    if (!okfile){
      status = ERROR;
      return "Not a GNSS Solutions export file. Please, prepare a correct file and try again.";
    }
    
    StringTokenizer stk = new StringTokenizer(s, "\t");
    
    if (stk.countTokens()<10) {
      status = ERROR;
      return "Not a GNSS Solutions export file. Please, prepare a correct file and try again.";
    }

    columnNames = new ArrayList<>();
    while (stk.hasMoreTokens()){
      columnNames.add(stk.nextToken());           
    }
    
    Station station;
    Double alt;
    Double lon, lat;
    
    while(scan.hasNext()){
      s = scan.nextLine();
      String[] st = s.split("\t");
      // Rows whose field count differs from the header in either direction are skipped.
      if (st.length != columnNames.size()) continue;
      
      FSPMap<String,String> results = new FSPMap<>();
      
      for (int i = 0; i < st.length; i++) results.put(columnNames.get(i), st[i]);
            
      // Points whose Status is anything but "Adjusted" are not imported.
      if (!results.get("Status").equals("Adjusted")) continue;

      String station_s = results.get("Name");

      // Ellipsoidal height is preferred, with orthometric height as the fallback.
      String altStr = results.get("Ellips height");
      
      if (altStr == null) altStr = results.get("Ortho height");
      
      alt = Double.valueOf(altStr);

      // Splits on spaces and degree, minute and second signs into degrees, minutes, seconds and a
      // hemisphere letter.
      stk = new StringTokenizer(results.get("Long"), " \u00b0'\"");
      
      // Combines into decimal degrees. For example, 12° 30' 36" W gives 12 + 30/60 + 36/3600 =
      // 12.51, negated to -12.51 below.
      lon = Double.valueOf(stk.nextToken()) + Double.valueOf(stk.nextToken())/60 + Double.valueOf(stk.nextToken())/3600;

      if (stk.nextToken().equals("W")) lon = -lon;
      
      stk = new StringTokenizer(results.get("Lat"), " \u00b0'\"");
      
      lat = Double.valueOf(stk.nextToken()) + Double.valueOf(stk.nextToken())/60 + Double.valueOf(stk.nextToken())/3600;

      if (stk.nextToken().equals("S")) lat = -lat;
      
      station = null;
      
      if (l.getStations().getStations().containsKey(station_s)){
        station = l.getStations().getStations().get(station_s);
      } else {
        station = new Station();
        station.setName(station_s);
        station.setLine(l.getName());
        l.getStations().getStations().put(station.getName(), station);
        newstations++;
      }    

      // Every imported point overwrites the station's coordinates and counts in coords, whether or
      // not they changed.
      station.setLatitude(lat);
      station.setLongitude(lon);
      station.setElevation(alt);
      
      coords++;
    }

    prj.getChangeSupport().firePropertyChange("lines", null, prj.getLines());
    
    prj.dirtyAll();
    status = OK;
    return "<html>Imported "+coords+" coordinates and added "+newstations+" new stations.";
  }
  
  /**
   * Replaces the project's terrain point list with points from a comma-separated file. Each point
   * is converted from the project's data CRS and vertical datum to WGS84 with ellipsoidal heights.
   */
  public String importTerrainDataCSV(Project prj, Scanner scan){
    
    String s=null;
    boolean okfile = false;
    int data = 0;
    
    while(scan.hasNext() && !okfile){
      s = scan.nextLine();
      // The header is the first line naming both Lat and Lon columns.
      if (s.contains("Lat") && s.contains("Lon")){
        okfile = true;
      }
    }
    
    if (!okfile){
      status = ERROR;
      return "Not a properly formatted file. Please, prepare a correct file and try again.";
    }
    
    StringTokenizer stk = new StringTokenizer(s, ",");
    
    if (stk.countTokens()<3) {
      status = ERROR;
      return "Not a properly formatted file. Please, prepare a correct file and try again.";
    }

    ArrayList<String> columnNames = new ArrayList<>();
    while (stk.hasMoreTokens()){
      columnNames.add(stk.nextToken());           
    }
    
    // Existing terrain data is cleared only if at least one line follows the header.
    if (scan.hasNext()) prj.getTerrainData().clear();
    
    CrsTransformation data2wgs84;
    try {
      data2wgs84 = new CrsTransformation();
    } catch (Exception ex) {
      status = ERROR;
      return "Problem with coordinates transformation "+ex.getMessage();
    }
    // Source is the project's data EPSG code and vertical datum; target is EPSG:4326 with
    // ellipsoidal heights.
    data2wgs84.PrepareTransform(prj.getDataEPSG(), prj.getDataVerticalDatum(), "EPSG:4326", "ELLIPS");
    
    while(scan.hasNext()){
      s = scan.nextLine();
      // Adds a space after each comma; the padded fields still parse, since Double.valueOf ignores
      // surrounding whitespace.
      s = s.replace(",", ", ");
      String[] st = s.split(",", -1);
      if (st.length < columnNames.size()) continue;
      
      FSPMap<String,String> results = new FSPMap<>();
      
      for (int i=0; i<columnNames.size(); i++) results.put(columnNames.get(i), st[i]);
      
      String altStr = results.get("Altitude");
      
      if (altStr == null) altStr = results.get("Elevation");
      
      if (altStr == null) altStr = results.get("Alt");
      
      String lonStr = results.get("Longitude");
      
      if (lonStr == null) lonStr = results.get("Lon");
      
      String latStr = results.get("Latitude");
      
      if (latStr == null) latStr = results.get("Lat");
      
      if (altStr == null || lonStr == null || latStr == null) continue;

      Double alt = Double.valueOf(altStr);
      
      Double lon = Double.valueOf(lonStr);

      Double lat = Double.valueOf(latStr);
      
      // Points are passed to the transformation in lat, lon, alt order.
      double[] pt = {lat, lon, alt};
      
      try {
        prj.getTerrainData().add(data2wgs84.transform(pt));
        data++;
      } catch (Exception ex) {
        // points that cannot be transformed are skipped
      }
    }
    // Terrain changes are announced through the "lines" property, as in the other imports.
    prj.getChangeSupport().firePropertyChange("lines", null, prj.getLines());

    prj.dirtyAll();
    status = OK;
    return "Imported "+data+" terrain points.";
  }
  
}
