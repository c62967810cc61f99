package org.obvorio.surveyapi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;

/**
 * Loads elevation data from local file or downloads them from the internet.
 * http://dds.cr.usgs.gov/srtm/version2_1/SRTM3/ - use for download
 */
public class Srtm {

    /**
     * 1201x1201 samples per one-degree tile, 3 arc seconds apart. After load, row 0 is the
     * southern edge and rows grow northward.
     */
    public int[][] data = new int[1201][1201];
    /**
     * Projected coordinate caches: 0.0 means not computed yet.
     */
    private double[][] easting = new double[1201][1201];
    private double[][] northing = new double[1201][1201];
    private String path = "c:\\SRTM";
    private String url = "http://dds.cr.usgs.gov/srtm/version2_1/SRTM3/";
    private int lon, lat;
    Project project;
    /** The project's projected system that easting and northing are cached in. */
    private final String projectedEPSG;

    Srtm(Project project) {
        this.project = project;
        projectedEPSG = project.getProjectedEPSG();
        // Stored preferences override the built-in path and URL defaults.
        setPath(NbPreferences.forModule(Project.class).get("srtm.path", System.getProperty("user.home") + "/SRTM"));  
        setUrl(NbPreferences.forModule(Project.class).get("srtm.url", "http://dds.cr.usgs.gov/srtm/version2_1/SRTM3/"));  
    }

    /**
     * Returns true at once when this object holds the cached tile. Otherwise it finds or downloads
     * the tile, reads it, fills voids and caches it. Returns false on any failure before caching.
     */
    public boolean load(int lon, int lat) {
        if (SRTMS.SRTMS.get(1000 * lon + lat) == this) {    // already loaded
            return true;
        }
        String dirlat = "N";
        if (lat < 0) {
            dirlat = "S";
        }
        String dirlon = "E";
        if (lon < 0) {
            dirlon = "W";
        }
        String fname = "";
        // Names use the tile's south-west corner: lat 50, lon 14 gives N50E014.hgt; lat -5, lon
        // -70 gives S05W070.hgt.
        String st = String.valueOf(Math.abs(lat));
        while (st.length() < 2) {
            st = "0" + st;
        }
        fname = dirlat + st;
        st = String.valueOf(Math.abs(lon));
        while (st.length() < 3) {
            st = "0" + st;
        }
        fname = fname + dirlon + st + ".hgt";

        File srtmFile, srtmZipFile;
        if (!path.equals("")) {
            srtmFile = new File(path + "/" + fname);
            srtmZipFile = new File(path + "/" + fname + ".zip");
        } else {
            srtmFile = new File(fname);
            srtmZipFile = new File(fname + ".zip");
        }
        // A plain .hgt file takes precedence over the .zip.
        if (!srtmFile.exists() && !srtmZipFile.exists()) {  // download necessary
            if (!download(fname)) {  // if download not enabled (project setting) or unsuccessful, return
                // Each missing tile name is recorded once per project.
                if (!project.missingSRTMS.contains(fname)) {
                    project.missingSRTMS.add(fname);
                }
                return false;
            }
        }

        InputStream s = null;
        ZipFile zf = null;
        if (srtmFile.exists()) {
            try {
                s = new FileInputStream(srtmFile);
            } catch (FileNotFoundException ex) {
                Exceptions.printStackTrace(ex);
                return false;
            }
        } else {
            // open zip file and read the data
            try {
                zf = new ZipFile(srtmZipFile);
                // The zip entry must have the same name as the .hgt file.
                ZipEntry entry = zf.getEntry(fname);
                s = zf.getInputStream(entry);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                return false;
            }
        }
        int i, j;
        for (i = 0; i <= 1200; i++) {
            for (j = 0; j <= 1200; j++) {
                try {
	                // Big-endian signed 16-bit samples, high byte first, because Java evaluates
	                // operands left to right. Heights below sea level stay negative; the void value
	                // -32768 counts as a void below. The file starts with the northern row, hence
	                // 1200 - i.
	                data[1200 - i][j] = (short) (256 * s.read() + s.read()); // read record by record
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                    return false;
                }
            }
        }
        try {
            s.close();
            if (zf != null) {
                zf.close();
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }

        // fix SRTM voids - replace them with average of valid neighbors
        int corrections = 1;
        // Repeats until a pass fills nothing. Fills happen in place, so one pass can spread along
        // the scan direction. A void whose valid neighbours sum to 0 or less stays void, and then
        // the loop ends.
        while (corrections > 0) {
            corrections = 0;
            for (i = 0; i <= 1200; i++) {
                for (j = 0; j <= 1200; j++) {
                    if (Math.abs(data[i][j]) > 10000) {  // void
                        int noOfData = 0;
                        double sum = 0.0;
                        if (i > 0) {
                            if (Math.abs(data[i - 1][j]) < 10000) {
                                sum += data[i - 1][j];
                                noOfData++;
                            }
                        }
                        if (i < 1200) {
                            if (Math.abs(data[i + 1][j]) < 10000) {
                                sum += data[i + 1][j];
                                noOfData++;
                            }
                        }
                        if (j > 0) {
                            if (Math.abs(data[i][j - 1]) < 10000) {
                                sum += data[i][j - 1];
                                noOfData++;
                            }
                        }
                        if (j < 1200) {
                            if (Math.abs(data[i][j + 1]) < 10000) {
                                sum += data[i][j + 1];
                                noOfData++;
                            }
                        }
                        if (sum > 0) {
                            data[i][j] = (int) (sum / noOfData);
                            corrections++;
                        }
                    }
                }
            }
        }
        
        // Only fully loaded tiles enter the cache.
        SRTMS.SRTMS.put(1000 * lon + lat, this);
        this.lon = lon;
        this.lat = lat;
        return true;
    }

    static final String[] REGIONS = new String[]{"Eurasia", "Africa", "Australia", "Islands", "North_America", "South_America"};
    /**
     * The region that last succeeded is tried first, so neighbouring tiles usually download on the
     * first attempt.
     */
    int lastIndex = 1;  // region tried first

    private boolean download(String fname) {
        if (!project.isDownloadSrtmData()) {  // no download configured, return
            return false;
        }

        File output = null;
        if (path.equals("")) {
            output = new File(fname + ".zip");
        } else {
            output = new File(path + "/" + fname + ".zip");
        }
        // URL layout: base URL + region + "/" + tile name + ".zip".
        if (downloadFile(getUrl() + REGIONS[lastIndex] + "/" + fname + ".zip", output)) {
            return true;
        }
        for (int i = 0; i < REGIONS.length; i++) {
            if (i == lastIndex) {
                continue;
            }
            if (downloadFile(getUrl() + REGIONS[i] + "/" + fname + ".zip", output)) {
                lastIndex = i;
                return true;
            }
        }
        return false;
    }

    private boolean downloadFile(String urlAddress, File output) {
        URL url = null;
        InputStream inputs = null;
        BufferedOutputStream outputs = null;
        ProgressHandle progress = ProgressHandleFactory.createHandle("Downloading " + output);

        try {
            url = new URL(urlAddress);
        } catch (MalformedURLException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }

        try {
            progress.start();

            inputs = url.openStream();
            outputs = new BufferedOutputStream(new FileOutputStream(output));

            // Progress is counted in bytes, updated every 1000 bytes of a byte-by-byte copy.
            progress.switchToDeterminate(2884802);  // max zip size is about 2.8MB
            int i = 0, ch = 0;
            while (ch >= 0) {
                ch = inputs.read();
                if (ch >= 0) {
                    outputs.write(ch);
                }
                i++;
                if (i % 1000 == 0) {
                    progress.progress(i);
                }  // not necessary to call very often
            }
            inputs.close();
            outputs.close();
        } catch (FileNotFoundException ex) {
            progress.finish();
            return false;
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
            progress.finish();
            // a partial zip would be taken for the tile by every later load
            if (outputs != null) {
                try {
                    outputs.close();
                } catch (IOException e) {
                    Exceptions.printStackTrace(e);
                }
            }
            output.delete();
            return false;
        }

        progress.finish();
        return true;
    }

    /**
     * @param path the path to set
     */
    public final void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * A cached tile is returned only when it belongs to an equal project, in the projected system
     * it was loaded for.
     */
    public static Srtm get(int lon, int lat, Project project) {
        Srtm cached = SRTMS.SRTMS.get(1000 * lon + lat);
        if (cached != null && cached.project.equals(project)
                && cached.projectedEPSG.equals(project.getProjectedEPSG())) {
            return cached;
        }
        Srtm srtm = new Srtm(project);
        if (srtm.load(lon, lat)) {
            return srtm;
        } else {
            return null;
        }
    }

    /**
     * Get projected coordinates for coordinates row i column j in this SRTM tile
     * @param i tile row (latitude)
     * @param j tile column (longitude)
     * @param srtm2projected coordinates transformation
     * @return easting, northing, altitude
     */
    public double[] getCoords(int i, int j, CrsTransformation srtm2projected) {
        // Projects node i, j lazily and caches it. A 0.0 in either array triggers recomputation.
        if ((easting[i][j] == 0.0) || (northing[i][j] == 0.0)) {
            // i/1200 degrees per step, e.g. i = 600 gives lat + 0.5.
            double ptLat = lat + i / 1200.0;
            double ptLon = lon + j / 1200.0;
            double[] from = new double[3];
            double[] to = new double[3];
            from[0] = ptLat;
            from[1] = ptLon;
            from[2] = data[i][j];
            try {
                to = srtm2projected.transform(from);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
            easting[i][j] = to[0];
            northing[i][j] = to[1];
            return to;
        } else {
            // The altitude comes from the tile data, not from the transformation.
            return new double[]{easting[i][j], northing[i][j], data[i][j]};
        }
    }
}
