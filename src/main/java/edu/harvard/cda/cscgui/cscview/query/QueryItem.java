package edu.harvard.cda.cscgui.cscview.query;

/**
 * One item of a query: a column or a computed value, its table of origin and its ADQL.
 */
public class QueryItem {
  private String tableOfOrigin;
  private String name;
  private String adql;

  /**
   * @param tableOfOrigin The table the item comes from; null for a computed item.
   * @param name The item's name in the result set.
   * @param adql The ADQL that gives the item.
   */
  public QueryItem(String tableOfOrigin, String name, String adql) {
    // A null table of origin marks a computed item, like the cone's distance.
    this.tableOfOrigin = tableOfOrigin;
    this.name = name;
    this.adql = adql;
  }

  public String getTableOfOrigin() {
    return tableOfOrigin;
  }

  public String getName() {
    return name;
  }

  public String getAdql() {
    return adql;
  }
}
