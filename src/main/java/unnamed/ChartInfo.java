/*
 * Holds one sky object's name, catalog identifier, altitude and azimuth, plus its place on two
 * charts, each given as a chart number and x/y coordinates. `toString` joins every field into one
 * line such as "NAME,alt=40,az=120;Chart:3,x=10,y=20;Chart:4,x=5,y=6". Fields are written in a
 * fixed order and without escaping, so a name containing ',' or ';' blurs the boundaries between
 * fields.
 */
package unnamed;

public final class ChartInfo {

    public String name, catalogId;
    public int altitude, azimuth, chartNumber, chartX, chartY, chartNumber2;
    public int chart2X, chart2Y;

    public ChartInfo(String name, String catalogId, int altitude, int azimuth, int chartNumber, int chartX, int chartY, int chartNumber2, int chart2X, int chart2Y) {
	this.chartNumber2 = Integer.MIN_VALUE;
	this.name = name;
	this.catalogId = catalogId;
	this.altitude = altitude;
	this.azimuth = azimuth;
	this.chartNumber = chartNumber;
	this.chartX = chartX;
	this.chartY = chartY;
	this.chartNumber2 = chartNumber2;
	this.chart2X = chart2X;
	this.chart2Y = chart2Y;
    }

    public final String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append(this.name);
	buf.append(new StringBuffer(",alt=").append(this.altitude).toString());
	buf.append(new StringBuffer(",az=").append(this.azimuth).toString());
	buf.append(new StringBuffer(";Chart:").append(this.chartNumber).toString());
	buf.append(new StringBuffer(",x=").append(this.chartX).toString());
	buf.append(new StringBuffer(",y=").append(this.chartY).toString());
	buf.append(new StringBuffer(";Chart:").append(this.chartNumber2).toString());
	buf.append(new StringBuffer(",x=").append(this.chart2X).toString());
	buf.append(new StringBuffer(",y=").append(this.chart2Y).toString());
	return buf.toString();
    }
}
