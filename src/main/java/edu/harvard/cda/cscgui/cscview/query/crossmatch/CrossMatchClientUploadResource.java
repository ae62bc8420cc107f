package edu.harvard.cda.cscgui.cscview.query.crossmatch;

import uk.ac.starlink.table.StarTable;

/**
 * A user table to upload with a query, with the names of its position, ID and sigma columns and
 * the match radius.
 */
public class CrossMatchClientUploadResource {
  private String ra;
  private String dec;
  private String radius;
  private String radiusUnits;
  private String sigmaUnits;
  private String id;
  private String sigma;
  private String coordSys;
  private StarTable starTable;

  /**
   * @param ra The name of the RA column.
   * @param dec The name of the Dec column.
   * @param radius The match radius.
   * @param radiusUnits The units of the radius.
   * @param sigmaUnits The units of the sigma column; never null.
   * @param id The name of the ID column, or null.
   * @param sigma The name of the sigma column, or null.
   * @param coordSys The coordinate system of the positions, or null.
   * @param starTable The table.
   */
  public CrossMatchClientUploadResource(String ra, String dec, String radius, String radiusUnits,
      String sigmaUnits, String id, String sigma, String coordSys, StarTable starTable) {
    this.ra = ra;
    this.dec = dec;
    // The radius stays the typed text, in radiusUnits, so it may be empty or not a number.
    this.radius = radius;
    this.radiusUnits = radiusUnits;
    this.sigmaUnits = sigmaUnits;
    this.id = id;
    this.sigma = sigma;
    this.coordSys = coordSys;
    // The table is held, not copied.
    this.starTable = starTable;
  }

  public String getRa() {
    return ra;
  }

  public String getDec() {
    return dec;
  }

  public String getRadius() {
    return radius;
  }

  public String getRadiusUnits() {
    return radiusUnits;
  }

  public String getSigmaUnits() {
    return sigmaUnits;
  }

  public String getId() {
    return id;
  }

  public String getSigma() {
    return sigma;
  }

  public String getCoordSys() {
    return coordSys;
  }

  public StarTable getStarTable() {
    return starTable;
  }
}
