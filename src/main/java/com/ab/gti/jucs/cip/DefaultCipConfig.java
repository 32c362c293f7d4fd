/*
 * Holds fixed string property keys and their default string values. A static block copies them
 * into one static Hashtable when the class is initialized, and get() hands out that table. Every
 * caller gets the same table object, so a put or remove by one caller is seen by all the others.
 */
package com.ab.gti.jucs.cip;

import java.util.Hashtable;

public class DefaultCipConfig
{
  public static String COMMPORTS_ATR=        "com.ab.cip.commPorts";
  public static String COMMPORTS_VAL=        "2";
  public static String COMMPORT2_ATR=        "com.ab.cip.commPort.2";

  public static String COMMPORT2_VAL=        "tcp1:com.ab.cip.commports.enetip.EnetIpCommPortFactory";

  public static String VENDOR_ATR=           "com.ab.cip.objlib.identity.vendor";
  public static String VENDOR_VAL=           "1";

  public static String PRODUCT_TYPE_ATR=     "com.ab.cip.objlib.identity.productType";
  public static String PRODUCT_TYPE_VAL=     "0";

  public static String MAJOR_REVISION_ATR=   "com.ab.cip.objlib.identity.majorRevision";
  public static String MAJOR_REVISION_VAL=   "0";

  public static String MINOR_REVISION_ATR=   "com.ab.cip.objlib.identity.minorRevision";
  public static String MINOR_REVISION_VAL=   "1";

  public static String SERIAL_NUMBER_ATR=    "com.ab.cip.objlib.identity.serialNumber";
  public static String SERIAL_NUMBER_VAL=    "12345678";

  public static String PRODUCT_NAME_ATR=     "com.ab.cip.objlib.identity.productName";
  public static String PRODUCT_NAME_VAL=     "GenericTagInterface";
 
  public static String BROWSABLE_UCMM_SERVER_ATR=        "com.ab.cip.commports.enetip.browsableUcmmServer";
  public static String BROWSABLE_UCMM_SERVER_VAL=        "0";

  /**
   * Filled once by the static block below. Reassigning one of the _VAL fields later does not
   * change the entry already stored, because put copied the reference at initialization.
   */
  public static Hashtable instance=new Hashtable();

  /**
   * Runs when the class is initialized, before get() can be called, so the table already holds all
   * nine entries on first access.
   */
  static
  {
    instance.put(COMMPORTS_ATR, COMMPORTS_VAL);
    instance.put(COMMPORT2_ATR, COMMPORT2_VAL);
    instance.put(VENDOR_ATR, VENDOR_VAL);	
    instance.put(PRODUCT_TYPE_ATR, PRODUCT_TYPE_VAL);	
    instance.put(MAJOR_REVISION_ATR, MAJOR_REVISION_VAL);
    instance.put(MINOR_REVISION_ATR, MINOR_REVISION_VAL);
    instance.put(SERIAL_NUMBER_ATR, SERIAL_NUMBER_VAL);
    instance.put(PRODUCT_NAME_ATR, PRODUCT_NAME_VAL);  
    instance.put(BROWSABLE_UCMM_SERVER_ATR, BROWSABLE_UCMM_SERVER_VAL);  
  }
  
  /**
   * Returns the shared field itself rather than a new table.
   */
  public static Hashtable get() {return instance;}

}
