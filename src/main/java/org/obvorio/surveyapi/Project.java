/*
 * Holds a gravity survey project (instruments, loops of gravity readings, lines of stations and
 * map definitions) with its settings, loads and saves it as XMLEncoder XML, and keeps its results
 * recalculated in the background. Files are gzip-compressed or plain, and projectXml checks each
 * one before the decoder sees it. Property-change events from the child collections reach
 * propertyChange through weak listeners; it re-keys maps after renames, moves readings to renamed
 * lines and stations, and turns dirty events into setDirty(true). setDirty schedules the shared
 * recalc task one second later, and run then solves dirty loops pass after pass, with
 * clearReadings rebuilding station readings and applying any pending coordinate conversion when
 * dirtyAll asked for it. Coordinate settings share cached transformations, which
 * invalidateTransformations drops and versions whenever a CRS, datum or UTM zone changes.
 */
package org.obvorio.surveyapi;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeEvent;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Project extends FSPobject implements Serializable, Runnable, ExceptionListener {
    public static String[] FORMULAS =
            new String[]{"IGS 1980", "IGRS 1967", "IGF 1930"};
    /**
     * Reference frames chosen by index in setDataReferenceFrame; index 0 is also the frame into
     * which clearReadings converts station coordinates.
     */
    private static final String[] CRS_EPSG_CODES =
            new String[]{"EPSG:4326", "EPSG:4146"};
    /**
     * Base EPSG codes for UTM projections, one per entry of CRS_EPSG_CODES:
     * setOutputReferenceFrame adds the UTM zone and, south of the equator, 100, so zone 32 under
     * index 0 gives 32632 in the north and 32732 in the south.
     */
    private static final int[] CRS_EPSG_UTM_CODES =
            new int[]{32600, 24300};

    private static final long serialVersionUID = 1L;
    private Instruments instruments;
    private String name;
    private FSPMap<String, Loop> loops;
    private String filename;
    private boolean lock = false;
    private double bouguerDensity = 2.67d;
    private FSPMap<String, Line> lines;
    private FSPMap<String, Mapdef> maps;
    private String description = "";
    private int utmZone = 32;
    private double lat;
    private double lon;
    private double height;
    private float gmtDiffHours;
    private boolean showTidalDifference = false;
    /**
     * Stored as 1 or 0 by setComputeTidalCorrs.
     */
    private int tidalCorrs = 0;
    private boolean dirty = false;
    private int maxPolynomDegree = 1;
    private int formula = 0;
    private int terrainCorrections = 0;
    private double srtmDifference = 0.0d;
    private boolean downloadSrtmData = true;
    private String dataEPSG = "EPSG:4326";
    private String dataVerticalDatum = "ELLIPS";
    /**
     * Default equals CRS_EPSG_UTM_CODES[0] plus the default utmZone of 32, which is what
     * setOutputReferenceFrame(0) produces for a northern latitude.
     */
    private String projectedEPSG = "EPSG:32632";
    private String projectedVerticalDatum = "ELLIPS";
    private boolean showGeographicCoordinates = true;
    private boolean showUTMCoordinates = false;
    private boolean showPicketHeight = false;
    private boolean showInstrumentHeight = false;
    private boolean showFreeAirAnomaly = true;
    private boolean showBouguerAnomaly = true;
    private boolean showCompleteBouguerAnomaly = true;
    private boolean includeBasesOnly = false;
    private boolean autoRecalc = true;
    private boolean saveMapGrids = false;
    /**
     * One processor for all projects: it runs recalcTask and the terrain-correction rescaling
     * posted by setBouguerDensity, and getProcessor hands it to other code.
     */
    private static final RequestProcessor processor =
            new RequestProcessor(Project.class);
    /**
     * Created from this, so running the task calls run(); only setDirty schedules it.
     */
    private final RequestProcessor.Task recalcTask = processor.create(this);
    /**
     * True from the moment setDirty schedules recalcTask until run ends; while it is true, further
     * setDirty(true) calls do not reschedule, and the running loop sees the change through isDirty
     * instead.
     */
    private boolean calculating = false;
    /**
     * Cached coordinate transformations; invalidateTransformations sets all four back to null
     * whenever a CRS, datum or UTM zone changes.
     */
    CrsTransformation wgs842output = null;
    CrsTransformation wgs842projected = null;
    CrsTransformation projected2wgs84 = null;
    CrsTransformation output2wgs84 = null;
    /**
     * Rises by one on each invalidateTransformations, so a value noted earlier no longer matches
     * after any coordinate-model change.
     */
    int coordModelVersion = 0;
    /**
     * Decides whether exceptionThrown prints encoder and decoder problems; it has no getter, so
     * XMLEncoder, which writes bean properties through getter and setter pairs, leaves it out of
     * saved files.
     */
    private boolean inTestMode = false;
    /**
     * Emptied at the start of each run; while it holds names, run lists them in the progress text
     * and turns the display name red.
     */
    ArrayList<String> missingSRTMS = new ArrayList<String>();
    private FSPList<double[]> terrainData = new FSPList<double[]>();
    /**
     * Source frame and vertical datum of a pending one-time conversion of all station coordinates,
     * null when none is pending; setDataReferenceFrame and setDataElevationDatum fill them, and
     * clearReadings applies the conversion and resets both to null.
     */
    private String recalcHoriz = null;
    private String recalcVert = null;

    public Project() {
        // Each child collection is subscribed through WeakListeners, so the collection holds this
        // project only weakly and the listener is removed from that source once the project is
        // collected; without the subscription no child event would reach propertyChange.
        instruments = new Instruments();
        instruments.getChangeSupport()
                .addPropertyChangeListener(WeakListeners.propertyChange(this, instruments));
        loops = new FSPMap<String, Loop>();
        loops.getChangeSupport()
                .addPropertyChangeListener(WeakListeners.propertyChange(this, loops));
        lines = new FSPMap<String, Line>();
        lines.getChangeSupport()
                .addPropertyChangeListener(WeakListeners.propertyChange(this, lines));
        maps = new FSPMap<String, Mapdef>();
        maps.getChangeSupport()
                .addPropertyChangeListener(WeakListeners.propertyChange(this, maps));
        // Lowest priority until setDirty raises it to normal when it schedules a run.
        recalcTask.setPriority(Thread.MIN_PRIORITY);
    }

    public static Project read(String fname) throws IOException {
        return read(fname, false);
    }

    /**
     * Tries the gzip-compressed format first; any IOException there, such as a file that is not
     * gzip data or XML that projectXml rejects, makes it retry the same file as plain XML, and an
     * IOException from that retry propagates.
     */
    public static Project read(String fname, boolean inTestMode) throws IOException {
        Project p = null;
        // pp only serves as the decoder's exception listener, in the requested test mode; the
        // decoder builds a separate Project, and that one is returned.
        Project pp = new Project();
        pp.setInTestMode(inTestMode);
        try {
            p = pp.read_newformat(fname);
        } catch (IOException ex) {
            p = pp.read_oldformat(fname);
        }
        // The decoded object is a new instance and inTestMode is not stored in the file, so the
        // test mode is set on it again.
        p.setInTestMode(inTestMode);
        return p;
    }

    /**
     * Expects gzip-compressed project XML; pp is not in test mode, so problems the decoder reports
     * to exceptionThrown are not printed.
     */
    public static Project readFromStream(InputStream content) throws IOException {
        Project pp = new Project();
        return pp.read_stream(content);
    }

    public Project(String fname, boolean inTestMode) throws IOException {
        setInTestMode(inTestMode);
    }

    private synchronized Project read_newformat(String fname) throws IOException {
        XMLDecoder decoder = null;
        Project p = null;
        File file = new File(fname);
        try (InputStream in = new FileInputStream(file)) {
            // projectXml has read the whole file into memory before it returns, so the decoder
            // does not depend on the file stream, which closes when the try block ends.
            decoder = new XMLDecoder(projectXml(new GZIPInputStream(in)));
        }
        // Set before readObject so that problems met while decoding reach exceptionThrown.
        decoder.setExceptionListener(this);
        // readObject throws ArrayIndexOutOfBoundsException if the document holds no object, and
        // the cast throws ClassCastException if the top-level object is not a Project.
        p = (Project) decoder.readObject();
        decoder.close();
        return p;
    }

    /**
     * Same steps as read_newformat, but for project XML saved without gzip compression.
     */
    private synchronized Project read_oldformat(String fname) throws IOException {
        XMLDecoder decoder = null;
        Project p = null;
        File file = new File(fname);
        try (InputStream in = new FileInputStream(file)) {
            decoder = new XMLDecoder(projectXml(in));
        }
        decoder.setExceptionListener(this);
        p = (Project) decoder.readObject();
        decoder.close();
        return p;
    }

    private synchronized Project read_stream(InputStream content) throws IOException {
        XMLDecoder decoder = null;
        Project p = null;
        decoder =
                new XMLDecoder(projectXml(new GZIPInputStream(content)));
        decoder.setExceptionListener(this);
        p = (Project) decoder.readObject();
        decoder.close();
        return p;
    }

    /** The classes, besides this package's, that a project file names. */
    private static final Set<String> PROJECT_XML_CLASSES = new HashSet<>(Arrays.asList(
            "java.beans.XMLDecoder", "java.lang.String", "java.lang.Double", "java.lang.Integer",
            "java.lang.Boolean", "java.util.Date", "java.util.ArrayList", "java.util.TreeMap",
            "double", "float", "int", "[D", "[F"));
    /** The elements that XMLEncoder writes for a project. */
    private static final Set<String> PROJECT_XML_ELEMENTS = new HashSet<>(Arrays.asList(
            "java", "object", "void", "array", "null", "string", "int", "long", "double", "float",
            "boolean"));

    /**
     * Reads the project XML whole and hands it on only when every element and class is one that
     * a project file holds and every method called is an object's put, get or add (a map's or a
     * list's); the decoder would create any class and call any method that a file names.
     */
    private static InputStream projectXml(InputStream in) throws IOException {
        // The whole document is buffered so that it can be parsed once for the check and then
        // handed to the decoder from the same bytes.
        byte[] xml = in.readAllBytes();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Any DOCTYPE makes parsing fail, so no DTD or external entity is loaded or expanded
            // during the check.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The handler only inspects start tags and rejects by throwing from startElement,
            // which stops the parse at the first element that does not fit.
            factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                    String cls = atts.getValue("class");
                    String method = atts.getValue("method");
                    // An element such as a map's <void method="put"> passes, while one that
                    // carries both class and method is rejected because a method is allowed only
                    // without a class; a field attribute or property="class" is rejected too.
                    boolean known = PROJECT_XML_ELEMENTS.contains(qName) && atts.getValue("field") == null
                            && !"class".equals(atts.getValue("property"))
                            && (cls == null || cls.startsWith("org.obvorio.surveyapi.") || PROJECT_XML_CLASSES.contains(cls))
                            && (method == null || cls == null && (method.equals("put") || method.equals("get") || method.equals("add")));
                    if (!known) {
                        throw new SAXException("Not a project file element: <" + qName + ">");
                    }
                }
            });
        } catch (ParserConfigurationException | SAXException ex) {
            // Parser setup failures and rejections both surface as IOException, which makes read
            // fall back to the plain format, where the same content is checked and rejected again.
            throw new IOException(ex);
        }
        // A new stream over exactly the bytes that were checked.
        return new ByteArrayInputStream(xml);
    }

    /**
     * Keeps the previous file as filename + ".bak": an existing backup is deleted and the current
     * file renamed onto its name, then a new gzip-compressed file is written under the original
     * name; filename must not be null, since new File(null) throws NullPointerException.
     */
    public synchronized void write() throws IOException {
        XMLEncoder encoder = null;
        File file = new File(this.getFilename());
        String backFilename = this.getFilename() + ".bak";
        File backFile = new File(backFilename);
        if (backFile.exists()) {
            backFile.delete();
        }
        if (file.exists()) {
            file.renameTo(backFile);
        }
        file = new File(this.getFilename());
        encoder =
                new XMLEncoder(
                new GZIPOutputStream(
                new BufferedOutputStream(
                new FileOutputStream(file))));
        encoder.setExceptionListener(this);
        // XMLEncoder writes only the properties whose values differ from those of a newly
        // constructed Project, and it passes problems to exceptionThrown, which prints them only
        // in test mode.
        encoder.writeObject(this);
        encoder.close();
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        set("lock", lock);
    }

    public double getBouguerDensity() {
        return bouguerDensity;
    }

    public void setBouguerDensity(double bouguerDensity) {
        // Captured before set, so the old and new densities can be compared and used as a ratio.
        final double oldDensity = this.bouguerDensity;
        set("bouguerDensity", bouguerDensity);
        if (oldDensity != bouguerDensity) {
            // recalculate terrain correction effects of affected stations
            if (terrainCorrections > 0 && oldDensity > 0.0d && bouguerDensity > 0.0d) {
                if (lines == null || lines.isEmpty()) {
                    return;
                }
                // Example: changing 2.67 to 2.0 gives a ratio of about 0.749, so a stored terrain
                // correction of 1.5 becomes about 1.12.
                final double ratio = bouguerDensity / oldDensity;
                // The rescaling runs later on the shared processor, so right after this setter
                // returns, stations can still hold corrections for the old density.
                processor.post(new Runnable() {
                    public void run() {
                        String line = lines.firstKey();
                        while (line != null) {
                            Line aLine = lines.get(line);
                            // Lines with no station map, or an empty one, are skipped.
                            if (aLine.getStations() != null
                                    && aLine.getStations().getStations() != null
                                    && !aLine.getStations().getStations().isEmpty()) {
                                String station = aLine.getStations().getStations().firstKey();
                                while (station != null) {
                                    Station aStation =
                                            aLine.getStations().getStations().get(station);
                                    aStation.setTerrainCorrection(aStation.getTerrainCorrection()*ratio);
                                    // Keys are walked in order, starting from firstKey and taking
                                    // higherKey until it returns null.
                                    station = aLine.getStations().getStations().higherKey(station);
                                }
                            }
                            line = lines.higherKey(line);
                        }
                    }
                });
            }
        }
    }

    public int getUtmZone() {
        return utmZone;
    }

    public void setUtmZone(int utmZone) {
        set("utmZone", utmZone);
        // Any zone change resets the projected CRS to CRS_EPSG_UTM_CODES[0] plus the new zone,
        // plus 100 when the latitude is south.
        setOutputReferenceFrame(0);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        set("filename", filename);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        set("description", description);
    }

    public Instruments getInstruments() {
        return instruments;
    }

    public void setInstruments(Instruments instruments) {
        set("instruments", instruments);
        // Subscribes to the collection just set; the XML decoder sets collections through these
        // setters, so a loaded project gets its child events this way.
        this.instruments.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, this.instruments));
    }

    public FSPMap<String, Line> getLines() {
        return lines;
    }

    public void setLines(FSPMap<String, Line> lines) {
        set("lines", lines);
        // Same subscription as in setInstruments, for the new line collection.
        this.lines.getChangeSupport()
                .addPropertyChangeListener(WeakListeners.propertyChange(this, this.lines));
    }

    public FSPMap<String, Loop> getLoops() {
        return loops;
    }

    public void setLoops(FSPMap<String, Loop> loops) {
        set("loops", loops);
        this.loops.getChangeSupport()
                .addPropertyChangeListener(WeakListeners.propertyChange(this, this.loops));
    }

    public FSPMap<String, Mapdef> getMaps() {
        return maps;
    }

    public void setMaps(FSPMap<String, Mapdef> maps) {
        set("maps", maps);
        this.maps.getChangeSupport()
                .addPropertyChangeListener(WeakListeners.propertyChange(this, this.maps));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldName = this.name;
        set("name", name);
        // Besides whatever set reports, a separate project.name event carries the old and new
        // names.
        getChangeSupport().firePropertyChange("project.name", oldName, name);
    }

    public float getGmtDiffHours() {
        return gmtDiffHours;
    }

    public void setGmtDiffHours(float gmtDiffHours) {
        set("gmtDiffHours", gmtDiffHours);
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        set("height", height);
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        // Hemisphere before the change; read before set stores the new latitude.
        boolean south = getLat() < 0;
        set("lat", lat);
        // The zone comes from the stored longitude, and the cast applies before the division: lon
        // 9.5 gives (int) 189.5 = 189, 189 / 6 = 31, plus 1 = 32. Crossing the equator also resets
        // the zone, so that setOutputReferenceFrame adds or drops the 100 for the south.
        if (getUtmZone() != (int) (lon + 180) / 6 + 1 || south != lat < 0) {
            setUtmZone((int) (lon + 180) / 6 + 1);
            invalidateTransformations();
        }
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        set("lon", lon);
        // Unlike setLat, only the zone is compared here; a longitude change cannot move the
        // hemisphere.
        if (getUtmZone() != (int) (lon + 180) / 6 + 1) {
            setUtmZone((int) (lon + 180) / 6 + 1);
            invalidateTransformations();
        }
    }

    public int getMaxPolynomDegree() {
        // A stored degree below 1, such as 0 or a negative value, is replaced by 3 and written to
        // the field directly, without going through set.
        if (maxPolynomDegree < 1) {
            maxPolynomDegree = 3;
        }
        return maxPolynomDegree;
    }

    public void setMaxPolynomDegree(int maxPolynomDegree) {
        set("maxPolynomDegree", maxPolynomDegree);
    }

    public void setOutputCRS(String outputCRS) {
    }

    public int[] getInstrIntValues() {
        int size = getInstruments()
                .getInstruments()
                .size();
        // Returns 0 to n-1 for n instruments, for example {0, 1, 2} for three, so position i
        // matches position i of getInstrNames.
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    public String[] getInstrNames() {
        // Serial numbers in the iteration order of the instrument map's values.
        Collection<Instrument> set = getInstruments()
                .getInstruments()
                .values();
        Iterator<Instrument> it = set.iterator();
        String[] result = new String[set.size()];
        int i = 0;
        while (it.hasNext()) {
            Instrument in = it.next();
            result[i] = in.getSn();
            i++;
        }
        return result;
    }

    public int getFormula() {
        return formula;
    }

    public void setFormula(int formula) {
        set("formula", formula);
    }

    public int getTerrainCorrections() {
        return terrainCorrections;
    }

    public void setTerrainCorrections(int terrainCorrections) {
        set("terrainCorrections", terrainCorrections);
    }

    public void setComputeTidalCorrs(boolean computeTidalCorr) {
        if (computeTidalCorr) {
            setTidalCorrs(1);
        } else {
            setTidalCorrs(0);
        }
        // Reported once more as a change after tidalCorrs is set to 1 for true or 0 for false.
        objectChanged();
    }

    public void setSrtmPath(String srtmPath) {
    }

    public void setSrtmUrl(String srtmUrl) {
    }

    public boolean isDownloadSrtmData() {
        return downloadSrtmData;
    }

    public void setDownloadSrtmData(boolean downloadSrtmData) {
        set("downloadSrtmData", downloadSrtmData);
    }

    public int getTidalCorrs() {
        return tidalCorrs;
    }

    public void setTidalCorrs(int tidalCorrs) {
        set("tidalCorrs", tidalCorrs);
    }

    public boolean isShowGeographicCoordinates() {
        return showGeographicCoordinates;
    }

    public void setShowGeographicCoordinates(boolean showGeographicCoordinates) {
        set("showGeographicCoordinates", showGeographicCoordinates);
    }

    public boolean isShowInstrumentHeight() {
        return showInstrumentHeight;
    }

    public void setShowInstrumentHeight(boolean showInstrumentHeight) {
        set("showInstrumentHeight", showInstrumentHeight);
    }

    public boolean isShowPicketHeight() {
        return showPicketHeight;
    }

    public void setShowPicketHeight(boolean showPicketHeight) {
        set("showPicketHeight", showPicketHeight);
    }

    public boolean isShowUTMCoordinates() {
        return showUTMCoordinates;
    }

    public void setShowUTMCoordinates(boolean showUTMCoordinates) {
        set("showUTMCoordinates", showUTMCoordinates);
    }

    public boolean isShowBouguerAnomaly() {
        return showBouguerAnomaly;
    }

    public void setShowBouguerAnomaly(boolean showBouguerAnomaly) {
        set("showBouguerAnomaly", showBouguerAnomaly);
    }

    public boolean isShowCompleteBouguerAnomaly() {
        return showCompleteBouguerAnomaly;
    }

    public void setShowCompleteBouguerAnomaly(boolean showCompleteBouguerAnomaly) {
        set("showCompleteBouguerAnomaly", showCompleteBouguerAnomaly);
    }

    public boolean isShowFreeAirAnomaly() {
        return showFreeAirAnomaly;
    }

    public void setShowFreeAirAnomaly(boolean showFreeAirAnomaly) {
        set("showFreeAirAnomaly", showFreeAirAnomaly);
    }

    public boolean isIncludeBasesOnly() {
        return includeBasesOnly;
    }

    public void setIncludeBasesOnly(boolean includeBasesOnly) {
        set("includeBasesOnly", includeBasesOnly);
    }

    public boolean isAutoRecalc() {
        return autoRecalc;
    }

    public void setAutoRecalc(boolean autoRecalc) {
        set("autoRecalc", autoRecalc);
    }

    public boolean isSaveMapGrids() {
        return saveMapGrids;
    }

    public void setSaveMapGrids(boolean saveMapGrids) {
        boolean oldValue = this.saveMapGrids;
        set("saveMapGrids", saveMapGrids);
        // Only an actual change is passed on: it writes "true" or "false" as the savegrid
        // parameter of every layer of every map, so each layer follows the project setting.
        if (saveMapGrids != oldValue && maps != null) {
            String value = saveMapGrids ? "true" : "false";
            String map = null;
            if (!maps.isEmpty()) {
                map = maps.firstKey();
            }
            while (map != null) {
                Mapdef mapDef = maps.get(map);
                // Maps with no layer map are skipped; an empty layer map leaves layer null, so the
                // inner loop does nothing.
                if (mapDef.getLayers() != null) {
                    String layer = null;
                    if (!mapDef.getLayers().isEmpty()) {
                        layer = mapDef.getLayers().firstKey();
                    }
                    while (layer != null) {
                        MapLayerDef layerDef = mapDef.getLayers().get(layer);
                        layerDef.getParameters().put("savegrid", value);
                        layer = mapDef.getLayers().higherKey(layer);
                    }
                }
                map = maps.higherKey(map);
            }
        }
    }

    public String getDataEPSG() {
        return dataEPSG;
    }

    public void setDataEPSG(String dataEPSG) {
        // Setting the same code again returns early and keeps the cached transformations; any
        // other value drops them. The three datum and projected setters below follow the same
        // rule.
        if (this.dataEPSG.equals(dataEPSG)) {
            return;
        }
        set("dataEPSG", dataEPSG);
        invalidateTransformations();
    }

    public String getDataVerticalDatum() {
        return dataVerticalDatum;
    }

    public void setDataVerticalDatum(String dataVerticalDatum) {
        if (this.dataVerticalDatum.equals(dataVerticalDatum)) {
            return;
        }
        set("dataVerticalDatum", dataVerticalDatum);
        invalidateTransformations();
    }

    public String getProjectedEPSG() {
        return projectedEPSG;
    }

    public void setProjectedEPSG(String projectedEPSG) {
        if (this.projectedEPSG.equals(projectedEPSG)) {
            return;
        }
        set("projectedEPSG", projectedEPSG);
        invalidateTransformations();
    }

    public String getProjectedVerticalDatum() {
        return projectedVerticalDatum;
    }

    public void setProjectedVerticalDatum(String projectedVerticalDatum) {
        if (this.projectedVerticalDatum.equals(projectedVerticalDatum)) {
            return;
        }
        set("projectedVerticalDatum", projectedVerticalDatum);
        invalidateTransformations();
    }

    public void setDataElevationDatum(int dataElevationDatum) {
        // 0 selects ellipsoidal heights; any other value selects EGM84 and also queues a
        // conversion of station heights from EGM84 to ellipsoidal for the next clearReadings,
        // which runs after dirtyAll.
        if (dataElevationDatum == 0) {
            setDataVerticalDatum("ELLIPS");
        } else {
            setDataVerticalDatum("EGM84");
            recalcVert = "EGM84";
        }
    }

    public void setElevationDatum(String elevationDatum) {
    }

    public void setDataReferenceFrame(int dataReferenceFrame) {
        // Accepts 0 or 1 as an index into CRS_EPSG_CODES; other values throw
        // ArrayIndexOutOfBoundsException. A non-zero index also queues a conversion of station
        // coordinates from that frame to CRS_EPSG_CODES[0] for the next clearReadings.
        setDataEPSG(CRS_EPSG_CODES[dataReferenceFrame]);
        if (dataReferenceFrame != 0) {
            recalcHoriz = CRS_EPSG_CODES[dataReferenceFrame];
        }
    }

    public void setReferenceFrame(String referenceFrame) {
    }

    public void setOutputElevationDatum(int outputElevationDatum) {
        // 0 selects ELLIPS and any other value EGM84 for the projected output; unlike
        // setDataElevationDatum, it queues no coordinate conversion.
        if (outputElevationDatum == 0) {
            setProjectedVerticalDatum("ELLIPS");
        } else {
            setProjectedVerticalDatum("EGM84");
        }
    }

    public void setOutputReferenceFrame(int outputReferenceFrame) {
        // Index 0 or 1 into CRS_EPSG_UTM_CODES; for example index 1 in zone 33 gives EPSG:24333 in
        // the north and EPSG:24433 in the south.
        int code = (CRS_EPSG_UTM_CODES[outputReferenceFrame] + getUtmZone());
        if (getLat() < 0) {
            code = code + 100;
        }
        setProjectedEPSG("EPSG:" + code);
    }

    private void invalidateTransformations() {
        wgs842output = null;
        output2wgs84 = null;
        wgs842projected = null;
        projected2wgs84 = null;
        coordModelVersion++;
    }

    public boolean isShowTidalDifference() {
        return showTidalDifference;
    }

    public void setShowTidalDifference(boolean showTidalDifference) {
        set("showTidalDifference", showTidalDifference);
    }

    public double getSrtmDifference() {
        return srtmDifference;
    }

    public void setSrtmDifference(double srtmDifference) {
        set("srtmDifference", srtmDifference);
    }

    public void computeSrtmDifference() {
        // Only marks the work: the SRTM difference is computed at the start of the next
        // clearReadings, which dirtyAll requests, and the flag is cleared there.
        computeSrtmDiff = true;
        dirtyAll();
    }
    private boolean computeSrtmDiff = false;

    public FSPList<double[]> getTerrainData() {
        return terrainData;
    }

    public void setTerrainData(FSPList<double[]> terrainData) {
        set("terrainData", terrainData);
    }

    public static RequestProcessor getProcessor() {
        return processor;
    }

    public boolean isDirty() {
        return dirty;
    }

    public synchronized void setDirty(boolean dirty) {
        set("dirty", dirty);
        // Schedules at most one run: while calculating is true, later calls only set the flag,
        // which run checks through isDirty. Three edits within a second mark dirty three times but
        // start a single run, 1000 ms after the first.
        if (dirty && !calculating) {
            setCalculating(true);
            recalcTask.schedule(1000);
            // Raised from the minimum priority set in the constructor.
            recalcTask.setPriority(Thread.NORM_PRIORITY);
        }
    }

    public String[] missingSrtmFiles() {
        String[] s = new String[0];
        // Returns the current names as an array, empty when none are recorded.
        return missingSRTMS.toArray(s);
    }

    public synchronized void dirtyAll() {
        // Besides scheduling a recalculation, asks run to rebuild station readings through
        // clearReadings.
        requestClearReadings = true;
        setDirty(true);
        objectChanged();
    }
    private boolean requestClearReadings = false;

    public synchronized void clearReadings(ProgressHandle handle, int start) {
        // A requested SRTM difference is computed first, and the flag is cleared so it runs once
        // per request.
        if (computeSrtmDiff) {
            computeSRTMdiff(handle, start);
            computeSrtmDiff = false;
        }
        // A conversion is pending when either the source frame or the source datum is set; the
        // missing one defaults to the target, so recalcHoriz EPSG:4146 with recalcVert null
        // converts from EPSG:4146/ELLIPS to EPSG:4326/ELLIPS.
        boolean recalcCoords = recalcHoriz != null || recalcVert != null;
        CrsTransformation transform = null;
        if (recalcCoords) {
            try {
                transform = new CrsTransformation();
                if (recalcHoriz == null) {
                    recalcHoriz = CRS_EPSG_CODES[0];
                }
                if (recalcVert == null) {
                    recalcVert = "ELLIPS";
                }
                transform.PrepareTransform(recalcHoriz, recalcVert,
                        CRS_EPSG_CODES[0], "ELLIPS");
            } catch (Exception ex) {
                // Failures are printed and do not stop the pass over stations and loops.
                Exceptions.printStackTrace(ex);
            }
        }
        String l = null;
        if (!lines.isEmpty()) {
            l = lines.firstKey();
        }
        while (l != null) {
            Line line = lines.get(l);
            String s = null;
            if (!line.getStations().getStations().isEmpty()) {
                s = line.getStations().getStations().firstKey();
            }

            while (s != null) {
                Station station = line.getStations().getStations().get(s);
                // Each station's readings are cleared before the loop pass below re-attaches them,
                // so a station ends up with only the readings that pass puts back.
                station.clearReadings();
                if (recalcCoords) {
                    // Latitude, longitude and altitude, the same order in which the transformed
                    // array is read back.
                    double[] point = new double[]{station.getLat(), station.getLon(), station.getAlt()};
                    try {
                        double[] newpoint = transform.transform(point);
                        station.setLat(newpoint[0]);
                        station.setLon(newpoint[1]);
                        station.setAlt(newpoint[2]);
                    } catch (Exception ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                s = line.getStations().getStations().higherKey(s);
            }
            l = lines.higherKey(l);

        }
        l = null;
        if (!loops.isEmpty()) {
            l = loops.firstKey();
        }
        // Progress counts one unit per loop from start, so with start 4 and three loops the handle
        // reaches 5, 6 and 7.
        int processedLoops = 0;
        while (l != null) {
            Loop loop = loops.get(l);
            if (!l.equals(loop.getName())) {
                // loop stored under a stale key, re-key it by its name
                loops.remove(l);
                loops.put(loop.getName(), loop);
                l = loop.getName();
            }
            Date r = null;
            if (!loop.getReadings().getReadings().isEmpty()) {
                r = loop.getReadings().getReadings().firstKey();
            }
            while (r != null) {
                GravityReading reading = loop.getReadings().getReadings().get(r);
                // Readings without a line, on an unknown line, without a station or at an unknown
                // station are skipped; checkState runs before the state is read.
                if (reading != null && reading.getLine() != null) {
                    Line line = getLines().get(reading.getLine());
                    if (line != null && reading.getStation() != null) {
                        reading.checkState(this);
                        Station station = line.getStations().getStations().get(reading.getStation());
                        // Only readings whose state after checkState is 2 or more are attached,
                        // keyed by datetime, so of two readings at the same station and time only
                        // the one visited last remains.
                        if (station != null && reading.getState() >= 2) {
                            Date dd = reading.getDatetime();
                            station.getReadings().put(dd, reading);
                        }
                    }
                }
                r = loop.getReadings().getReadings().higherKey(r);
            }
            // Each loop is marked dirty so that run solves it again with the rebuilt station
            // readings.
            loop.setDirty(true);
            l = loops.higherKey(l);
            processedLoops = processedLoops + 1;
            handle.progress(processedLoops + start);
        }
        // Clearing the requests makes the coordinate conversion happen once; a second
        // clearReadings in the same run does not convert again.
        recalcHoriz = null;
        recalcVert = null;
    }

    public synchronized void computeSRTMdiff(ProgressHandle handle, int start) {
        DecimalFormat df = new DecimalFormat("#.###");
        String l = null;
        if (!lines.isEmpty()) {
            l = lines.firstKey();
        }
        int noOfStations = 0;
        double sumdh = 0.0d;
        // Min and max start at zero but are overwritten by the first station's value.
        double mindiff = 0.0d;
        double maxdiff = 0.0d;
        while (l != null) {
            Line line = lines.get(l);
            String s = null;
            if (!line.getStations().getStations().isEmpty()) {
                s = line.getStations().getStations().firstKey();
            }
            while (s != null) {
                Station station = line.getStations().getStations().get(s);
                noOfStations = noOfStations + 1;
                double dh = station.computeSrtmDifference(this);
                sumdh += dh;
                if (noOfStations == 1) {
                    mindiff = dh;
                    maxdiff = dh;
                }
                if (dh < mindiff) {
                    mindiff = dh;
                }
                if (dh > maxdiff) {
                    maxdiff = dh;
                }
                // The progress value stays at start; only the text changes, showing the running
                // range.
                handle.progress("Line " + l + " station " + s + " SRTM difference " + df.format(mindiff) + " to " + df.format(maxdiff), start);
                s = line.getStations().getStations().higherKey(s);
            }
            l = lines.higherKey(l);
        }
        // Stores the mean difference: station differences 1.0, -0.5 and 2.5 give 3.0 / 3 = 1.0,
        // with a range of -0.5 to 2.5; with no stations it stores 0.0.
        setSrtmDifference(noOfStations > 0 ? sumdh / noOfStations : 0.0);
    }

    public synchronized boolean calculating() {
        // Also true while a run is scheduled but still waiting, because the task's delay is then
        // positive.
        return calculating || recalcTask.getDelay() > 0;
    }

    synchronized private void setCalculating(boolean calc) {
        // calculating is boxed for the comparison; an unchanged value returns before
        // objectChanged, so listeners hear only real transitions.
        if (Boolean.valueOf(calc).equals(calculating)) {
            return;
        }
        calculating = calc;
        objectChanged();
        // The old value is the negation of the new one, which holds because equal values returned
        // above.
        getChangeSupport().firePropertyChange("calculating", !calculating, calculating);
    }

    public void run() {
        ProgressHandle handle =
                ProgressHandleFactory.createHandle("Recalculating " + getName());
        // Three units per loop: one for the optional clearReadings before solving, one for a pass
        // over the loops and one for the clearReadings after that pass; four loops give 12 units.
        handle.start(loops.size() * 3);
        missingSRTMS.clear();
        try {

            // Rebuilds station readings before the first solve when dirtyAll requested it; the
            // flag stays set, so clearReadings runs again after the first pass.
            if (requestClearReadings) {
                clearReadings(handle, 0);
            }

            // Counts the first clearReadings as done, whether or not it ran.
            int processedLoops = loops.size();
            // Starts true so that at least one pass runs.
            boolean anyDirtyLoop = true;
            // Passes repeat while the last pass solved a loop or the project is dirty; each pass
            // sets dirty to whether the last pass solved anything, so the loop ends once a pass
            // that began with dirty false finds no dirty loop and nothing set dirty in the
            // meantime.
            while (isDirty() || anyDirtyLoop) {
                handle.switchToIndeterminate();
                if (requestClearReadings) {
                    // The bar is resized each pass to the units done plus this pass, plus a second
                    // set of units when clearReadings is still requested; with four loops that is
                    // 4 + 8 = 12 on the first pass.
                    handle.switchToDeterminate(processedLoops + loops.size() * 2);
                } else {
                    handle.switchToDeterminate(processedLoops + loops.size());
                }
                // Since calculating is already true, this only updates the flag and schedules no
                // further run.
                setDirty(anyDirtyLoop);
                anyDirtyLoop = false;
                int noOfLoops = loops.size();
                String key = null;
                if (noOfLoops > 0) {
                    key = loops.firstKey();
                }
                while (key != null) {
                    Loop loop = loops.get(key);
                    // Names of missing SRTM files go into the progress text, and the display name
                    // is turned red through HTML.
                    if (this.missingSrtmFiles().length > 0) {
                        String txt = "Missing SRTM files:";
                        for (int i = 0; i < this.missingSrtmFiles().length; i++) {
                            txt = txt + " " + this.missingSrtmFiles()[i];
                        }
                        handle.setDisplayName("<html><font color=red>Recalculating " + getName() + "</font></html>");
                        handle.progress(txt, processedLoops);
                    } else {
                        handle.progress(processedLoops);
                    }
                    processedLoops++;
                    if (loop.isDirty()) {
                        anyDirtyLoop = true;
                        loop.solveLoop(this);
                    }
                    key = loops.higherKey(key);
                }
                // After the pass, clearReadings rebuilds readings once more and marks each loop
                // dirty, so the next pass solves them all again.
                if (requestClearReadings) {
                    clearReadings(handle, processedLoops);
                    requestClearReadings = false;
                    processedLoops += loops.size();
                }
            }
        } catch (Exception ex) {
            // An exception ends the run: progress is finished, calculating is cleared so a later
            // setDirty can schedule again, and the exception is printed.
            handle.finish();
            setCalculating(false);
            Exceptions.printStackTrace(ex);

        }
        handle.finish();
        setCalculating(false);

    }

    public void setInTestMode(boolean inTestMode) {
        this.inTestMode = inTestMode;
        objectChanged();
    }

    public void exceptionThrown(Exception e) {
        // Listener for XMLEncoder and XMLDecoder problems: printed in test mode and otherwise
        // ignored, while the encoder or decoder carries on with the rest of the document.
        if (inTestMode) {
            e.printStackTrace();
        }
    }

    /**
     * The readings of every loop on line oldLine, at station oldStation (at any station if it is
     * null), take newLine and newStation.
     */
    private void moveReadings(String oldLine, String oldStation, String newLine, String newStation) {
        // oldLine must not be null. With oldStation null only the line changes and newStation is
        // not used; renaming line A to B moves every A reading of every loop to B and keeps its
        // station.
        for (Loop loop : getLoops().values()) {
            for (GravityReading reading : loop.getReadings().getReadings().values()) {
                if (oldLine.equals(reading.getLine())
                        && (oldStation == null || oldStation.equals(reading.getStation()))) {
                    reading.setLine(newLine);
                    if (oldStation != null) {
                        reading.setStation(newStation);
                    }
                }
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Each event first marks the project changed and, at the end, is passed on to this
        // project's own listeners.
        objectChanged();
        String pname = evt.getPropertyName();
        if (pname.equals("loop.name")) {
            Loop loop = (Loop) evt.getSource();
            String oldName = (String) evt.getOldValue();
            String newName = (String) evt.getNewValue();
            FSPMap<String, Loop> map = getLoops();
            // The new key is put even when the old one was absent, so the loop can be found under
            // its current name.
            if (oldName != null && map.containsKey(oldName)) {
                map.remove(oldName);
            }
            map.put(newName, loop);
            // update the loop name in the loop's readings
            if (!loop.getReadings().getReadings().isEmpty()) {
                Date date = loop.getReadings()
                        .getReadings()
                        .firstKey();
                while (date != null) {
                    loop.getReadings()
                            .getReadings()
                            .get(date)
                            .setLoop(newName);
                    date = loop.getReadings().getReadings().higherKey(date);
                }
            }

        } else if (pname.equals("line.name")) {
            Line line = (Line) evt.getSource();
            String oldName = (String) evt.getOldValue();
            String newName = (String) evt.getNewValue();
            FSPMap<String, Line> lmap = getLines();
            // Readings move to the new line name only when the line was stored under the old name.
            if (oldName != null && lmap.containsKey(oldName)) {
                lmap.remove(oldName);
                moveReadings(oldName, null, newName, null);
            }
            // Each station's own line name is updated before the line is stored under the new key.
            if (!line.getStations()
                    .getStations()
                    .isEmpty()) {
                String sname = line.getStations().getStations().firstKey();
                while (sname != null) {
                    line.getStations().getStations().get(sname).setLine(newName);
                    sname = line.getStations().getStations().higherKey(sname);
                }
            }
            lmap.put(newName, line);

        } else if (evt.getPropertyName().equals("loop.setInstrument")) {
            // Here the event source is a reading; the new instrument is set on the loop that the
            // reading names.
            GravityReading reading = (GravityReading) evt.getSource();
            Loop loop = this.getLoops().get(reading.getLoop());
            loop.setInstrument((String) evt.getNewValue());
        } else if (pname.equals("dirtyAll")) {
            // Recalculation requests from children are ignored while autoRecalc is off.
            if (isAutoRecalc()) {
                dirtyAll();
            }
        } else if (pname.equals("reading.dirtyLoop")) {
            // dirty an affected loop
            if (isAutoRecalc()) {
                GravityReading reading = (GravityReading) evt.getSource();
                Loop loop = this.getLoops().get(reading.getLoop());
                if (loop != null) {
                    loop.setDirty(true);
                    this.setDirty(true);
                }
            }
        } else if (pname.equals("station.dirtyLoops")) {
            // dirty affected loops through associated gravity reading
            if (isAutoRecalc()) {
                Station station = (Station) evt.getSource();
                // Each loop that has a reading at this station is dirtied; readings that name no
                // known loop are skipped.
                if (!station.getReadings().isEmpty()) {
                    Date r = station.getReadings().firstKey();
                    while (r != null) {
                        GravityReading reading = station.getReadings().get(r);
                        Loop loop = this.getLoops().get(reading.getLoop());
                        if (loop != null) {
                            loop.setDirty(true);
                            this.setDirty(true);
                        }
                        r = station.getReadings().higherKey(r);
                    }
                }
            }
        } else if (pname.equals("reading.checkState")) {
            // These branches pass this project to the reading or station method named in the
            // event.
            GravityReading reading = (GravityReading) evt.getSource();
            reading.checkState(this);
        } else if (pname.equals("station.checkState")) {
            Station station = (Station) evt.getSource();
            station.checkState(this);
        } else if (pname.equals("station.invalidateCoords")) {
            Station station = (Station) evt.getSource();
            station.invalidateCoords(this, false);
        } else if (pname.equals("station.computeOutputCoords")) {
            Station station = (Station) evt.getSource();
            station.getOutputCoords(this);
        } else if (pname.equals("station.setCoordsFromOutput")) {
            try {
                Station station = (Station) evt.getSource();
                double[] coords = (double[]) evt.getNewValue();
                station.setCoordsFromOutput(this, coords[0], coords[1]);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        } else if (pname.equals("station.setCoordsFromUTMEasting")) {
            try {
                Station station = (Station) evt.getSource();
                Double easting = (Double) evt.getNewValue();
                // Only the easting changes: the northing comes from the station's current
                // projected coordinates, so easting 500000 on a station at (499000, 5400000) gives
                // (500000, 5400000).
                station.setCoordsFromUTM(this, easting, station.getProjectedCoords(this)[1]);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        } else if (pname.equals("station.setCoordsFromUTMNorthing")) {
            try {
                Station station = (Station) evt.getSource();
                Double northing = (Double) evt.getNewValue();
                // As for the easting, with the current easting kept.
                station.setCoordsFromUTM(this, station.getProjectedCoords(this)[0], northing);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        } else if (pname.equals("station.setAltFromElevation")) {
            Station station = (Station) evt.getSource();
            // The new value is an array whose third element is the elevation.
            double[] coords = (double[]) evt.getNewValue();
            try {
                station.setAltFromElevation(this, coords[2]);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        } else if (pname.equals("station.name")) {
            Station station = (Station) evt.getSource();
            String oldName = (String) evt.getOldValue();
            FSPMap<String, Station> stations =
                    getLines().get(station.getLine()).getStations().getStations();
            if (oldName != null) {
                stations.remove(oldName);
            }
            String newName = (String) evt.getNewValue();
            if (newName != null) {
                stations.put(newName, station);
            }
            if (oldName != null && newName != null) {
                moveReadings(station.getLine(), oldName, station.getLine(), newName);
            }

        } else if (pname.equals("instrument.sn")) {
            Instrument instrument = (Instrument) evt.getSource();
            String oldSn = (String) evt.getOldValue();
            // Instruments are keyed by serial number, so a new serial means a new key; loops that
            // used the old serial switch to the new one.
            FSPMap<String, Instrument> insts = instruments.getInstruments();
            if (oldSn != null) {
                insts.remove(oldSn);
            }
            String newSn = (String) evt.getNewValue();
            if (newSn != null) {
                insts.put(newSn, instrument);
            }
            // loops of the renamed instrument take its new serial
            for (Loop loop : getLoops().values()) {
                if (oldSn != null && oldSn.equals(loop.getInstrument())) {
                    loop.setInstrument(newSn);
                }
            }
            // A separate instruments event lets listeners see the changed instrument set.
            getChangeSupport().firePropertyChange("instruments", null, instruments);
        } else if (pname.equals("station.line")) {
            Station station = (Station) evt.getSource();
            String oldName = (String) evt.getOldValue();
            FSPMap<String, Station> oldstations = null;

            // A line missing under either name is skipped, so a station moved from or to an
            // unknown line is only added or only removed.
            if (getLines().get(oldName) != null) {
                oldstations =
                        getLines().get(oldName)
                        .getStations()
                        .getStations();
            }

            if (oldName != null && oldstations != null) {
                oldstations.remove(station.getName());
            }
            String newName = (String) evt.getNewValue();
            FSPMap<String, Station> stations = null;
            if (getLines().get(newName) != null) {
                stations =
                        getLines().get(newName)
                        .getStations()
                        .getStations();
            }

            if (newName != null && stations != null) {
                stations.put(station.getName(), station);
            }
            if (oldName != null && newName != null) {
                moveReadings(oldName, station.getName(), newName, station.getName());
            }
        } else if (pname.equals("reading.removeResults")) {
            GravityReading reading = (GravityReading) evt.getSource();
            if (reading.getLine() != null && reading.getStation() != null
                    && getLines().get(reading.getLine()) != null) {
                Station station =
                        getLines().get(reading.getLine()).getStations().getStations().get(reading.getStation());
                // A disabled reading is taken off its station, found by the reading's line and
                // station names and keyed by its datetime.
                if (!reading.isEnabled() && station != null) {
                    station.getReadings().remove(reading.getDatetime());
                }
            }
        }
        // Forwards the child's event as it is, so listeners of the project also see events from
        // its instruments, loops, lines and maps.
        getChangeSupport().firePropertyChange(evt);
    }
}
