/*
 * Holds one gravity survey station: its WGS84 position, elevation, picket height and timed gravity
 * readings, plus the values derived from them, and computes gravity reductions and coordinate
 * conversions. checkState sorts the station into a two-digit state from its coordinates and
 * enabled readings, averages those readings into absolute gravity, and may trigger the terrain
 * correction. The free-air, Bouguer and complete Bouguer anomalies build on one another, and each
 * returns null when output coordinates cannot be obtained. Coordinate transformations are created
 * lazily and kept on the shared Project, while each station caches its own transformed points and
 * drops them when its coordModelVersion no longer matches the project's.
 */
package org.obvorio.surveyapi;

import Jama.Matrix;

import java.io.Serializable;
import java.util.Date;
import java.util.TreeMap;

import org.openide.util.Exceptions;

/**
 * Station class for processing gravity station data
 */
public class Station extends FSPobject implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * Used only by computeBouguerCorrection; pi is a truncated literal rather than Math.PI, which
     * the other formulas use.
     */
    final double gravity_constant = 6.67e-11,  pi = 3.1415926535897;
    private String name,  line;
    private int state;
    private boolean isGravityBase;
    /**
     * lat, lon and alt are WGS84 ellipsoidal values; a zero lat or lon is read as "not surveyed"
     * by checkState and getProjectedCoords.
     */
    private double baseGravity,  lat,  lon,  alt,  picketHeight,  terrainCorrection;
    private TreeMap<Date, GravityReading> readings;
    private double absGravity,  sd,  maxError;
    private String description = "";
    /**
     * These point caches hold transform results; invalidateCoords sets all three to null, and the
     * getters rebuild them lazily.
     */
    private double[] wgs84Point = null;
    private double[] outputPoint = null;
    private double[] projectedPoint = null;
    /**
     * A cached point is trusted only while this equals project.coordModelVersion; invalidateCoords
     * copies the project's value across.
     */
    private int coordModelVersion = 0;
    /**
     * Stays null until computeSrtmDifference succeeds or setSrtmDifference is called.
     */
    private Double srtmDifference = null;

    public Station() {
        // A TreeMap keyed by reading time, so firstKey and higherKey walk the readings in
        // chronological order.
        readings = new TreeMap<Date, GravityReading>();
    }

     /**
     * Set CRS for station elevation heights to geoidal.
     * Currently has no effect.
     * @param geoidalCRS
     */
    public void setGeoidalCRS(String geoidalCRS) {
    }

    /**
     * Set output CRS for station elevation heights to ellipsoidal.
     * Currently has no effect.
     * @param stationCRS
     */
    public void setStationCRS(String stationCRS) {
    }



    public double getAbsGravity() {
        return absGravity;
    }

    public void setAbsGravity(double absGravity) {
        set("absGravity", absGravity);

    }

    public void checkState(Project project) {
        // State is two digits: the tens give the data level (0 no position, 10 no elevation, 20 no
        // readings, 30 one reading, 40 several), and the units digit is the terrain flag carried
        // through every branch, e.g. 41 gives isTerrain 1.
        int isTerrain = getState() % 10;
        if (lat == 0 || lon == 0) {
            setState(0 + isTerrain); //one survey point missing
            return;
        }
        if (alt == 0) {
            setState(10 + isTerrain); //missing elevation
            return;
        }
        // A station already flagged and corrected keeps its value unless the project mode is now
        // 0; otherwise computeTerrainCorrection runs and the flag is re-read, because that method
        // may change the state.
        if (isTerrain != 0 && terrainCorrection != 0) {
            if (project.getTerrainCorrections() == 0) {
                //reset if opted out
                terrainCorrection = 0;
                isTerrain = 0;
            }

        } else {
            computeTerrainCorrection(project);
            isTerrain = getState() % 10;
        }

        // Reached only with a position and an elevation, so 20 means surveyed but not yet
        // measured.
        if (readings.size() < 1) {
            setState(20 + isTerrain); //no readings
            return;
        }
        if (readings.size() > 1) {
            // First pass: mean of the enabled readings only; disabled or null entries are skipped.
            Date d = readings.firstKey();
            double sumGravity = 0;
            GravityReading rd;
            int numResults = 0;
            while (d != null) {
                rd = readings.get(d);
                if (rd != null && rd.isEnabled()) {
                    sumGravity += rd.getGravity();
                    numResults++;
                }
                d = readings.higherKey(d);
            }
            // With no enabled reading the station has no gravity yet.
            if (numResults == 0) {
                setState(20 + isTerrain);
                return;
            }
            sumGravity /= numResults;
            double delta;
            double maxErr = 0;
            double sumSq = 0;
            d = readings.firstKey();
            while (d != null) {
                rd = readings.get(d);
                // The key advances before the skip test, so continue cannot loop forever on a
                // disabled reading.
                d = readings.higherKey(d);
                if (rd == null || rd.isEnabled() == false) {
                    continue;
                }
                // Second pass: the sum of squared deviations and the largest absolute deviation.
                // With readings 10, 12 and 14, the mean is 12, sumSq is 8, sd is sqrt(8/2) = 2 and
                // maxErr is 2.
                delta = rd.getGravity() - sumGravity;
                sumSq += delta * delta;
                maxErr = Math.max(Math.abs(delta), maxErr);
            }
            // One enabled reading has no spread.
            sumSq = numResults > 1 ? Math.sqrt(sumSq / (numResults - 1)) : 0;
            setAbsGravity(sumGravity);

            setMaxError(maxErr);
            setSd(sumSq);
            setState(40 + isTerrain);
            return;
        }
        // Exactly one reading: its gravity is used directly, with zero spread, and the state
        // becomes 30 plus the flag.
        setAbsGravity(readings.get(readings.firstKey()).getGravity());
        setMaxError(0);
        setSd(0);
        setState(30 + isTerrain);
    }

    public Double computeNormalGravity(Project project) {
        // Uses the station's WGS84 latitude and the project's formula code.
        return getNormalGravity(getLat(), project.getFormula());
    }

     public double getNormalGravity(double latWgs84, int formula) {
        // sinl is the sine of the latitude and sinlx2 the sine of twice the latitude, since
        // dividing by 90 instead of 180 doubles the angle.
        double sinl = Math.sin(latWgs84 / 180 * Math.PI);
        double sinlx2 = Math.sin(latWgs84 / 90 * Math.PI);
        double sin2l = sinl * sinl;
        double sin22l = sinlx2 * sinlx2;
        // Formula codes other than 1 and 2 fall back to this closed form, so 0 and any unknown
        // code give the same result.
        double normalGravity = 978032.67714 * (1 + .00193185138639 * sin2l) /
                Math.sqrt(1 - .00669437999013 * sin2l);
        if (formula == 1) {
            normalGravity = 978031.846 * (1 + .0053024 * sin2l - .0000058 * sin22l);
        } else if( formula==2){
            normalGravity = 978049 * (1 + .0052884 * sin2l - .0000059 * sin22l);
        }
        return normalGravity;
    }

    public double[] getOutputCoords(Project project) {
        // Clears this station's caches if the shared transformation is missing or the project's
        // coordinate model has changed, without touching the terrain correction.
        if(project.wgs842output==null || project.coordModelVersion != coordModelVersion) invalidateCoords(project, false);
        if(outputPoint==null){
            try{
                if (project.wgs842output == null) {
                    project.wgs842output = new CrsTransformation();
                    // The transformation is shared by all stations through the project; a
                    // non-empty message is only printed, and transforming is still tried.
                    String msg = project.wgs842output.PrepareTransform("EPSG:4326", "ELLIPS",
                            project.getDataEPSG(), project.getDataVerticalDatum());
                    if (!msg.equals("")) {
                        System.out.println("TRANSFORMATION CREATION ERROR: " + msg);
                    }
                }
                // The picket height is taken off alt before transforming, so output elevations
                // refer to the ground; setAltFromElevation adds it back.
                outputPoint = project.wgs842output.transform(new double[]{lat, lon, alt - picketHeight});
            } catch(Exception ex){
                Exceptions.printStackTrace(ex);
                // Any transform failure yields null, which the correction and anomaly methods pass
                // on as null.
                return null;
            }

        }
        return outputPoint;
    }

    public double[] getProjectedCoords(Project project) {
        if(project.wgs842projected==null || project.coordModelVersion != coordModelVersion) invalidateCoords(project, false);
        if(projectedPoint==null){
            try{
                if (project.wgs842projected == null) {
                    project.wgs842projected = new CrsTransformation();
                    String msg = project.wgs842projected.PrepareTransform("EPSG:4326", "ELLIPS",
                            project.getProjectedEPSG(), project.getProjectedVerticalDatum());
                    if (!msg.equals("")) {
                        System.out.println("TRANSFORMATION CREATION ERROR: " + msg);
                    }
                }
                // A station lacking lat or lon is placed at the project's own position and height
                // instead.
                if (lat != 0 && lon != 0) {
                    projectedPoint = project.wgs842projected.transform(new double[]{lat, lon, alt - picketHeight});
                } else {
                    projectedPoint = project.wgs842projected.transform(new double[]{project.getLat(), project.getLon(), project.getHeight()});
                }
            }catch(Exception ex){
                Exceptions.printStackTrace(ex);
                return null;
            }

        }
        return projectedPoint;
    }

    public void setCoordsFromUTM(Project project, double utmx, double utmy) throws Exception{
        // Only x and y are filled, so the height sent to the transform is 0; only the resulting
        // lat and lon are kept.
        double[] ll = new double[3];
        ll[0] = utmx;
        ll[1] = utmy;
        // Passes true, so a terrain correction in mode 1 or 2 is zeroed, because it depends on the
        // position.
        if(project.projected2wgs84==null || project.coordModelVersion != coordModelVersion) invalidateCoords(project, true);
        if (project.projected2wgs84 == null) {
            project.projected2wgs84 = new CrsTransformation();
            String msg = project.projected2wgs84.PrepareTransform(project.getProjectedEPSG(),
                    project.getProjectedVerticalDatum(), "EPSG:4326", "ELLIPS");
            if (!msg.equals("")) {
                System.out.println("TRANSFORMATION CREATION ERROR: " + msg);
            }
        }
        // setLat and setLon fire invalidation events only if the values actually change.
        double[] coords = project.projected2wgs84.transform(ll);
        setLat(coords[0]);
        setLon(coords[1]);
    }

    public void setCoordsFromOutput(Project project, double lat, double lon) throws Exception{
        double[] ll = new double[3];
        ll[0] = lat;
        ll[1] = lon;
        // The reverse transformation from the project data CRS is also created once and kept on
        // the project.
        if(project.output2wgs84==null || project.coordModelVersion != coordModelVersion) invalidateCoords(project, true);
        if (project.output2wgs84 == null) {
            project.output2wgs84 = new CrsTransformation();
            String msg = project.output2wgs84.PrepareTransform(project.getDataEPSG(),
                    project.getDataVerticalDatum(), "EPSG:4326", "ELLIPS");
            if (!msg.equals("")) {
                System.out.println("TRANSFORMATION CREATION ERROR: " + msg);
            }
        }
        double[] coords = project.output2wgs84.transform(ll);
        setLat(coords[0]);
        setLon(coords[1]);
    }

    /**
     * The current output latitude and longitude are sent with the new elevation; only the
     * resulting height, with the picket height put back, is stored.
     */
    public void setAltFromElevation(Project project, double elevation) throws Exception{
        // getLatitude and getLongitude read the cached output point and return 0.0 if it has not
        // been computed.
        double[] ll = new double[3];
        ll[0] = getLatitude();
        ll[1] = getLongitude();
        ll[2] = elevation;
        if(project.output2wgs84==null || project.coordModelVersion != coordModelVersion) invalidateCoords(project, true);
        if (project.output2wgs84 == null) {
            project.output2wgs84 = new CrsTransformation();
            String msg = project.output2wgs84.PrepareTransform(project.getDataEPSG(),
                    project.getDataVerticalDatum(), "EPSG:4326", "ELLIPS");
            if (!msg.equals("")) {
                System.out.println("TRANSFORMATION CREATION ERROR: " + msg);
            }
        }
        double[] coords = project.output2wgs84.transform(ll);
        setAlt(coords[2] + picketHeight);
    }

   
    /**
     * The output elevation is scaled by 0.3086, so 100 gives 30.86.
     */
    public Double computeFreeAirCorrection(Project project) {
        double[] coords = getOutputCoords(project);
        if (coords == null) {
            return null;
        }
        double h = coords[2];
        return h * 0.3086;
    }

    public Double computeBouguerCorrection(Project project) {
        double[] coords = getOutputCoords(project);
        if (coords == null) {
            return null;
        }
        double h = coords[2];
        // This is 2·pi·density·G·h scaled by 1e8; density 2.67 with h 100 gives about 11.19.
        return 2 * pi * project.getBouguerDensity() * gravity_constant * h * 1e8;
    }

    public double getTerrainCorrection() {
        return terrainCorrection;
    }

    public void setTerrainCorrection(double terrainCorrection) {
        set("terrainCorrection", terrainCorrection);
        // Zero clears the units flag (41 becomes 40), and a non-zero value sets it to 1 only when
        // it was 0 (40 becomes 41), so other flag digits are kept.
        if (terrainCorrection == 0) {
            setState(getState() - (getState() % 10));
        } else if (getState() % 10 == 0) {
            setState(getState() + 1);
        }
        getChangeSupport().firePropertyChange("data", null, this);
    }

    public Double computeFreeAirAnomaly(Project project) {
        Double freeAirCorr = computeFreeAirCorrection(project);
        if (freeAirCorr == null) {
            return null;
        }
        // Absolute gravity minus normal gravity plus the free-air correction.
        return (getAbsGravity() - computeNormalGravity(project) + freeAirCorr);
    }

    public Double computeBouguerAnomaly(Project project) {
        return computeBouguerAnomaly(project, project.getBouguerDensity());
    }

    public Double computeBouguerAnomaly(Project project, double density) {
        // The Bouguer correction is built with the project density and scaled linearly, so density
        // 2.0 against a project density of 2.67 uses a factor of about 0.749.
        double densityRatio = density / project.getBouguerDensity();
        Double corr = computeBouguerCorrection(project);
        Double freeAir = computeFreeAirAnomaly(project);
        if (corr == null || freeAir == null) {
            return null;
        }
        return freeAir - corr * densityRatio;
    }

    public Double computeCompleteBouguerAnomaly(Project project) {
        return computeCompleteBouguerAnomaly(project, project.getBouguerDensity());
    }

    public Double computeCompleteBouguerAnomaly(Project project, double density) {
        Double bouguerAnomaly = computeBouguerAnomaly(project, density);
        double densityRatio = density / project.getBouguerDensity();
        double terrainCorr = getTerrainCorrection();
        // A zero terrain correction counts as "not computed" and gives null instead of a plain
        // Bouguer value.
        if (terrainCorr == 0 || bouguerAnomaly == null) {
            return null;
        }
        // The terrain correction is scaled by the same density ratio as the Bouguer correction.
        return bouguerAnomaly + terrainCorr * densityRatio;
    }

    public void computeTerrainCorrection(Project project) {
        // States below 20 lack a position or an elevation, so no correction can be computed yet.
        if(project==null || getState()<20) return;
        if (getTerrainCorrection() != 0) {
            // terrain correction already computed
            return;
        }
        double terrain = 0.0;
        if (project.getTerrainCorrections() == 0) {
            return;
        }
        // Mode 1 uses HammerCorrections and mode 2 PrismCorrections; modes 0 and 3 return without
        // change, and any other mode stores 0, which clears the flag.
        if (project.getTerrainCorrections() == 1) {
            HammerCorrections corr = new HammerCorrections();
            terrain = corr.compute(project, this);
        } else if (project.getTerrainCorrections() == 2) {
            PrismCorrections corr = new PrismCorrections();
            terrain = corr.compute(project, this);
        } else if (project.getTerrainCorrections() == 3) {
            return;
        }
        setTerrainCorrection(terrain);
    }
   

   public double computeSrtmDifference(Project project){
       double stlat = getLat();
       double stlon = getLon();
       Egm96 egm96 = new Egm96();
       // The SRTM tile is chosen by the floor of the longitude and latitude; if none is returned,
       // 0 is returned and the stored difference is left as it was.
       Srtm srtm = Srtm.get((int)Math.floor(stlon), (int)Math.floor(stlat), project);
	   if (srtm == null){
               return 0;
	   }
	   // least squares plane through the four surrounding SRTM grid points
	   double startLat =  Math.floor(stlat);
	   double startLon =  Math.floor(stlon);
	   // The grid has 1200 cells per degree: lat 45.5, lon 10.25 gives startLat 45, startLon 10, i
	   // = 600 and j = 300.
	   int i = (int)((stlat-	startLat) * 1200);
	   int j = (int)((stlon - startLon) * 1200);
       double di = i;
       double dj = j;
	   double[][] a =new double[4][3];
	   double[][] b =new double[4][1];
	   // The four rows are the corners (i,j), (i+1,j), (i,j+1) and (i+1,j+1), each with its grid
	   // longitude, latitude and SRTM height.
	   a[0][0] = 1.0; a[0][1] = startLon+dj/1200.0; a[0][2] = startLat+di/1200.0;
	   b[0][0] = srtm.data[i][j];
	   i++; di+=1;
	   a[1][0] = 1.0; a[1][1] = startLon+dj/1200.0; a[1][2] = startLat+di/1200.0;
	   b[1][0] = srtm.data[i][j];
	   i--; j++; di-=1; dj+=1;
	   a[2][0] = 1.0; a[2][1] = startLon+dj/1200.0; a[2][2] = startLat+di/1200.0;
	   b[2][0] = srtm.data[i][j];
	   i++; di+=1;
	   a[3][0] = 1.0; a[3][1] = startLon+dj/1200.0; a[3][2] = startLat+di/1200.0;
	   b[3][0] = srtm.data[i][j];

	   Matrix matrixA = new Matrix(a);
	   Matrix matrixB = new Matrix(b);
	   Matrix matrixTA = matrixA.transpose();
	   // Normal equations: X = (AᵀA)⁻¹Aᵀb gives the coefficients of the plane height = k0 + k1·lon
	   // + k2·lat.
	   Matrix matrixC = matrixTA.times(matrixA).inverse();
	   Matrix matrixX = matrixC.times(matrixTA).times(matrixB);
	   double[] koef={0.0,0.0,0.0};
	   koef[0] = matrixX.get(0,0);
	   koef[1] = matrixX.get(1,0);
	   koef[2] = matrixX.get(2,0);
	   double sthSrtm = koef[0]+koef[1]*stlon+koef[2]*stlat;
	   // The plane height at the station, minus alt, plus the Egm96 value at that point; the
	   // result is stored and returned.
	   srtmDifference = sthSrtm - getAlt() + egm96.computeDifference(stlat, stlon);
	   return srtmDifference;
   }

    public Double getSrtmDifference() {
        return srtmDifference;
    }

    public void setSrtmDifference(Double srtmDifference) {
        set("srtmDifference", srtmDifference);
    }



   public void setGeoidHeight(Double geoidHeight){
   }

    /**
     * @return the alt
     */
    public double getAlt() {
        return alt;
    }

    /**
     * @param alt the alt to set
     */
    public void setAlt(double alt) {
        // An unchanged value returns early, so no events fire; a change asks listeners to
        // invalidate coordinates and mark loops dirty.
        if(alt==this.alt) return;
        set("alt", alt);
        getChangeSupport().firePropertyChange("station.invalidateCoords", null, this);
        getChangeSupport().firePropertyChange("station.dirtyLoops", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    /**
     * @return the baseGravity
     */
    public double getBaseGravity() {
        return baseGravity;
    }

    /**
     * @param baseGravity the baseGravity to set
     */
    public void setBaseGravity(double baseGravity) {
        set("baseGravity", baseGravity);
        // Loops are marked dirty without any equality check, so each call notifies.
        getChangeSupport().firePropertyChange("station.dirtyLoops", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    /**
     * @return the description
     */
    public String getDescription() {
        // A null description, which serialized data may contain, is replaced through the setter,
        // so reading it can fire a data event.
        if(description==null) setDescription("");
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        set("description", description);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    /**
     * @return the isGravityBase
     */
    public boolean isIsGravityBase() {
        return isGravityBase;
    }

    /**
     * @param isGravityBase the isGravityBase to set
     */
    public void setIsGravityBase(boolean isGravityBase) {
        set("isGravityBase", isGravityBase);
        // Marks everything dirty rather than only loops.
        getChangeSupport().firePropertyChange("dirtyAll", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    /**
     * @return the lat
     */
    public double getLat() {
        return lat;
    }

    /**
     * @param lat the lat to set
     */
    public void setLat(double lat) {
        if(lat==this.lat) return;
        set("lat", lat);
        getChangeSupport().firePropertyChange("station.invalidateCoords", null, this);
        getChangeSupport().firePropertyChange("station.dirtyLoops", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    /**
     * @return the line
     */
    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        String oldline = getLine();
        set("line", line);
        // The old and new line are both sent so listeners can move the station between lines.
        getChangeSupport().firePropertyChange("station.line", oldline, this.line);
        getChangeSupport().firePropertyChange("dirtyAll", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    public void setProject(Project project) {


    }

    /**
     * @return the lon
     */
    public double getLon() {
        return lon;
    }

    /**
     * @param lon the lon to set
     */
    public void setLon(double lon) {
        if(lon==this.lon) return;
        set("lon", lon);
        // Same change-only guard and events as setLat and setAlt.
        getChangeSupport().firePropertyChange("station.invalidateCoords", null, this);
        getChangeSupport().firePropertyChange("station.dirtyLoops", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    /**
     * @return the latitude in output coordinates
     */
    public double getLatitude() {
        // Fires a request event before reading the cache; if outputPoint is still null afterwards,
        // 0.0 is returned.
        getChangeSupport().firePropertyChange("station.computeOutputCoords", null, this);
        if(outputPoint==null) return 0.0;
        return outputPoint[0];
    }

    /**
     * @return the longitude in output coordinates
     */
    public double getLongitude() {
        getChangeSupport().firePropertyChange("station.computeOutputCoords", null, this);
        if(outputPoint==null) return 0.0;
        return outputPoint[1];
    }

    /**
     * @return the elevation in output coordinates
     */
   public  double getElevation() {
        getChangeSupport().firePropertyChange("station.computeOutputCoords", null, this);
        if(outputPoint==null) return 0.0;
        return outputPoint[2];
    }

    /**
     * @param latitude the latitude to set, values above 90 are treated as UTM easting
     */
    public void setLatitude(double latitude) {
        // Values above 90 cannot be a latitude, so they are sent on as a UTM easting; otherwise
        // the new latitude goes out with the current output longitude and the stored alt.
        if(latitude > 90){
            getChangeSupport().firePropertyChange("station.setCoordsFromUTMEasting", null, latitude);
        } else
        getChangeSupport().firePropertyChange("station.setCoordsFromOutput", null, new double[] {latitude, getLongitude(), getAlt()});
    }

    /**
     * @param longitude the longitude to set, values above 180 are treated as UTM northing
     */
    public void setLongitude(double longitude) {
        // Values above 180 are sent on as a UTM northing; otherwise the current output latitude
        // goes with the new longitude.
        if(longitude > 180){
            getChangeSupport().firePropertyChange("station.setCoordsFromUTMNorthing", null, longitude);
        } else
        getChangeSupport().firePropertyChange("station.setCoordsFromOutput", null, new double[] {getLatitude(), longitude, getAlt()});
    }

    /**
     * @param elevation
     */
    public void setElevation(double elevation) {
        // The change is passed to listeners as an event carrying the current output latitude and
        // longitude.
        getChangeSupport().firePropertyChange("station.setAltFromElevation", null, new double[] {getLatitude(), getLongitude(), elevation});
    }

    /**
     * @return the maxError
     */
    public double getMaxError() {
        return maxError;
    }

    /**
     * @param maxError the maxError to set
     */
    public void setMaxError(double maxError) {
        set("maxError", maxError);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        String oldname = getName();
        set("name", name);
        // The old name goes with the event so listeners can re-key the station.
        getChangeSupport().firePropertyChange("station.name", oldname, this.name);
        getChangeSupport().firePropertyChange("dirtyAll", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    /**
     * @return the picketHeight
     */
    public double getPicketHeight() {
        return picketHeight;
    }

    /**
     * @param picketHeight the picketHeight to set
     */
    public void setPicketHeight(double picketHeight) {
        set("picketHeight", picketHeight);
        // The picket height is part of every transformed height, so the coordinates are
        // invalidated on each call, with no equality check.
        getChangeSupport().firePropertyChange("station.invalidateCoords", null, this);
        getChangeSupport().firePropertyChange("station.dirtyLoops", false, true);
        getChangeSupport().firePropertyChange("data", null, this);
    }

    public void clearReadings() {
        // A new map replaces the old one, so maps taken earlier from getReadings keep the old
        // readings.
        this.readings = new TreeMap<Date, GravityReading>();
        getChangeSupport().firePropertyChange("station.checkState", null, this);
    }

    /**
     * @return the readings
     */
    public TreeMap<Date, GravityReading> getReadings() {
        // Returns the live map itself; changes made to it do not update the state until checkState
        // runs.
        return readings;
    }


    /**
     * @return the sd
     */
    public double getSd() {
        return sd;
    }

    /**
     * @param sd the sd to set
     */
    public void setSd(double sd) {
        set("sd", sd);
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        set("state", state);
    }

    void invalidateCoords(Project project, boolean clearTerrain) {
        // Clearing all three caches makes the getters rebuild them on their next call.
        wgs84Point = null;
        outputPoint = null;
        projectedPoint = null;
        if(project!=null){
            //reset terrain correction if is to be computed
            if(clearTerrain && project.getTerrainCorrections()>0 && project.getTerrainCorrections()<3) terrainCorrection = 0.0;
            // Copying the version here stops the getters from invalidating again until the
            // project's model changes.
            coordModelVersion = project.coordModelVersion;
        }
        objectChanged();
    }

}
