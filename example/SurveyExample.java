/*
 * Runs the survey API end to end from the command line. It imports a gravimeter dump into loop
 * "Loop 1" and a coordinates CSV into one Project, then makes station "1" of line "1" the gravity
 * base. It waits for the project's background recalculation, prints each station's results, and
 * finally writes the project and reads it back. The arguments are the dump, the CSV and the
 * project file path, in that order.
 */
import java.io.File;
import java.util.Scanner;

import org.obvorio.surveyapi.Import;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyapi.Station;

/**
 * Imports a CG-5 dump and station coordinates, ties the loop to a base station, prints the
 * adjusted stations and saves and reopens the project.
 * Usage: SurveyExample CG5_DUMP COORDS_CSV PROJECT_FILE
 */
public class SurveyExample {

    public static void main(String[] args) throws Exception {
        Project project = new Project();
        project.setName("Example");
        Import imp = new Import();
        // The import returns a message for the user, which is printed as is. The true argument
        // lets the import take the project's position from the dump, as ImportTest shows.
        System.out.println(imp.importCG5(project, "Loop 1", new Scanner(new File(args[0])), true));
        System.out.println(imp.importCoordsCSV(project, null, new Scanner(new File(args[1]))));

        // Line "1" and station "1" must exist after the imports; if either is missing, a chained
        // get returns null and a NullPointerException follows.
        Station base = project.getLines().get("1").getStations().getStations().get("1");
        base.setIsGravityBase(true);
        base.setBaseGravity(981234.567);
        // The first sleep gives a recalculation time to start, so calculating() is not read as
        // false before it begins. The loop then polls with no time limit.
        Thread.sleep(100);
        while (project.calculating()) {
            Thread.sleep(100);
        }

        System.out.println("loop sd " + project.getLoops().get("Loop 1").getSd());
        System.out.println("line station  abs. gravity     sd     free-air  Bouguer");
        for (Line line : project.getLines().values()) {
            for (Station station : line.getStations().getStations().values()) {
                System.out.printf("%4s %7s %14.3f %7.3f %9.3f %8.3f%n", line.getName(), station.getName(),
                        station.getAbsGravity(), station.getSd(),
                        station.computeFreeAirAnomaly(project), station.computeBouguerAnomaly(project));
            }
        }

        project.setFilename(args[2]);
        project.write();
        Project reopened = Project.read(args[2]);
        System.out.println("reopened " + reopened.getName() + ": " + reopened.getLoops().get("Loop 1").getReadings().getReadings().size()
                + " readings, station 2 abs. gravity "
                + reopened.getLines().get("1").getStations().getStations().get("2").getAbsGravity());
        // System.exit ends the JVM even if project threads may still be alive.
        System.exit(0);
    }
}
