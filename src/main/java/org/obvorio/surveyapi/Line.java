package org.obvorio.surveyapi;

import java.io.Serializable;

import org.openide.util.WeakListeners;

public class Line extends FSPobject implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Gravitational constant in SI units.
	 */
	static final double gravity_constant = 6.67e-11;
	private String name;
	private Stations stations;
	private String description = "";

	public Line() {
		stations = new Stations();
		stations.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, stations));
	}

	public void setProject(Project project) {
	}

	public boolean contains(Station station) {
		// Membership is by station name, so two stations with equal names count as one.
		return stations.getStations().containsKey(station.getName());
	}

	public void add(Station station) {
		if (!contains(station)) {
			stations.getStations().put(station.getName(), station);
		}
		// Fires even if the station was already present.
		objectChanged();
	}

	public void remove(Station station) {
		stations.getStations().remove(station.getName());
		objectChanged();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String oldname = this.name;
		// An unchanged name returns without events. A null old name always proceeds.
		if (oldname!=null && oldname.equals(name)) {
			return;
		}
		set("name", name);
		getChangeSupport().firePropertyChange("line.name", oldname, name);
	}

	public Stations getStations() {
		return stations;
	}

	public void setStations(Stations stations) {
		set("stations", stations);
		this.stations.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, stations));
	}

	/**
	 * Estimates the reduction density from the correlation of the complete
	 * Bouguer anomaly with the station elevation
	 * 
	 * @param project project to get data
	 * @return estimated density
	 */
	public double computeReductionDensity(Project project) {
		int numStations = 0;
		double sumh = 0, sumg = 0, sumgh = 0, sumh2 = 0;
		Double g;
		double dg, dh;
		Station station;
		String key;

		if (getStations().getStations().isEmpty()) {
			return project.getBouguerDensity();
		}

		key = getStations().getStations().firstKey();
		while (key != null) {
			station = getStations().getStations().get(key);
			// The next key is taken before the null check, so continue still advances the loop.
			key = getStations().getStations().higherKey(key);
			g = station.computeCompleteBouguerAnomaly(project);
			if (g == null) {
				continue;
			}
			numStations++;
			sumg += g;
			sumh += station.getElevation();
		}
		key = getStations().getStations().firstKey();
		// If every anomaly is null, numStations is 0 and the means become NaN; no difference
		// then enters sumh2.
		sumg = sumg / numStations;
		sumh = sumh / numStations;
		while (key != null) {
			station = getStations().getStations().get(key);
			key = getStations().getStations().higherKey(key);
			g = station.computeCompleteBouguerAnomaly(project);
			if (g == null) {
				continue;
			}
			dg = g - sumg;
			dh = station.getElevation() - sumh;
			sumgh += dg * dh;
			sumh2 += dh * dh;
		}
		// sumgh/sumh2 is the regression slope of anomaly on elevation. It is divided by 2*pi*G,
		// scaled by 1e-8 and added to the project density. With no anomaly or a single elevation,
		// sumh2 is 0 and no slope exists, so the project density stays.
		if (sumh2 == 0) {
			return project.getBouguerDensity();
		}
		return project.getBouguerDensity() + sumgh / 2 / Math.PI / gravity_constant / sumh2 / (1.0E8);
	}
}
