/*
 * Holds one sky object's name, designation, altitude and azimuth, with its position on a chart and
 * on a second chart, and prints them all on one line.
 */
package unnamed;

public final class SkyPosition
{
    public String name;
    public String designation;
    public int altitude;
    public int azimuth;
    public int chartId;
    public int chartX;
    public int chartY;

    /**
     * Integer.MIN_VALUE is only the initial value; the constructor overwrites it with the id it is
     * given.
     */
    public int altChartId = Integer.MIN_VALUE;
    public int altChartX;
    public int altChartY;

    public SkyPosition(
                String _name, String _designation,
                int _altitude, int _azimuth,
                int _chartId, int _chartX, int _chartY,
                int _altChartId, int _altChartX, int _altChartY
    )
    {
        name = _name;
        designation = _designation;
        altitude = _altitude;
        azimuth = _azimuth;
        chartId = _chartId;
        chartX = _chartX;
        chartY = _chartY;
        altChartId = _altChartId;
        altChartX = _altChartX;
        altChartY = _altChartY;
    }

    public final String toString()
    {
        // The result looks like "M31,alt=45,az=120;Chart:3,x=10,y=20;Chart:7,x=5,y=8", with the
        // second chart part taken from the alt fields.
        StringBuffer b = new StringBuffer(155);
        b.append(name);
        b.append(",alt="+altitude);
        b.append(",az="+azimuth);
        b.append(";Chart:"+chartId);
        b.append(",x="+chartX);
        b.append(",y="+chartY);
        b.append(";Chart:"+altChartId);
        b.append(",x="+altChartX);
        b.append(",y="+altChartY);
        return b.toString();
    }

} //class
