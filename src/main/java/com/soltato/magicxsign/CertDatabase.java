/*
 * Stores certificate and private-key blobs in a local SQLite database of four tables with
 * identical columns, one per PKI type, each keyed by a DN string. Callers first call open(), which
 * gets the database handle and four whole-table cursors; they then read, insert, update or delete
 * rows by a PKI type, a cert type and a zero-based position, and finally call close(). Positions
 * come from a fresh query filtered by cert type and, for most reads, by the key-type flag columns,
 * so a row's position depends on the filter used. Each successful write requeries the four
 * long-lived cursors. Every step is reported through MagicXSign_Exception.trace, with stage 1 on
 * entry and stage 3 on exit.
 */
package com.soltato.magicxsign;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class CertDatabase {  
  /**
   * Bits the helper tests in onCreate and onUpgrade to decide which tables to create; their values
   * match the PKI_TYPE_* constants below.
   */
  private static final int NPKI_MASK = 1;
  private static final int GPKI_MASK = 2;
  private static final int PPKI_MASK = 4;
  private static final int MPKI_MASK = 8;
  
  private static final String NPKI_TABLE_NAME = "NPKI";
  private static final String GPKI_TABLE_NAME = "GPKI";
  private static final String PPKI_TABLE_NAME = "PPKI";
  private static final String MPKI_TABLE_NAME = "MPKI";
  private static final String DATABASE_NAME = "CERT.db";
  private static final int DATABASE_VERSION = 2;

  /**
   * The DN column is the text primary key, so each table holds at most one row per DN; insertCert
   * relies on this and updates instead of inserting a second row.
   */
  private static final String KEY_ID = "DN";
  private static final String KEY_SIGN_CERT = "SIGN_CERT";
  private static final String KEY_SIGN_KEY = "SIGN_KEY";
  private static final String KEY_KM_CERT = "KM_CERT";
  private static final String KEY_KM_KEY = "KM_KEY";
  private static final String KEY_CERT_TYPE = "CERT_TYPE";
  /**
   * These two integer columns act as flags: a row with a signing pair stores 1 here, and one with
   * a KM pair stores 2 in the next column; queryTableByKeyType filters on them.
   */
  private static final String KEY_TYPE_FOR_SIGN = "KEY_TYPE_SIGN";
  private static final String KEY_TYPE_FOR_KM = "KEY_TYPE_KM";

  /**
   * Single-bit values; queryTable tests them with a mask, but deleteCert, insertCert and the
   * update methods need an exact match, so a combined value such as 0x03 only works for reads and
   * counts.
   */
  private static final int PKI_TYPE_NPKI   = 0x01;
  private static final int PKI_TYPE_GPKI   = 0x02;
  private static final int PKI_TYPE_PPKI   = 0x04;
  private static final int PKI_TYPE_MPKI   = 0x08;
  private static final int CERT_TYPE_RSA   = 0x00;
  /**
   * KEY_TYPE_ALL (0) selects rows holding both pairs and, when reading, the signing columns.
   */
  private static final int KEY_TYPE_ALL    = 0x00;
  private static final int KEY_TYPE_SIGN   = 0x01;
  private static final int KEY_TYPE_KM     = 0x02;
  
  /**
   * Column positions used with getString and getBlob; they hold because every query passes a null
   * projection, which returns the columns in the order onCreate declares them: DN, SIGN_CERT,
   * SIGN_KEY, KM_CERT, KM_KEY, CERT_TYPE, then the two flags.
   */
  private static final int INDEX_DN = 0;
  private static final int INDEX_SIGN_CERT = 1;
  private static final int INDEX_SIGN_KEY = 2;
  private static final int INDEX_KM_CERT = 3;
  private static final int INDEX_KM_KEY = 4;

  private final Context context;
  /**
   * Null until open() runs; every query and write dereferences it, so no other method works before
   * open().
   */
  private SQLiteDatabase db = null;
  private CertDbHelper dbHelper;
  private boolean initialized = false;
  private ContentResolver resolver = null;
  private String providerUri = "content://com.soltato.provider.PKI_provider";
  
  /**
   * Whole-table cursors opened in open(), requeried after each successful write and closed in
   * close(); no read method uses them for its result.
   */
  private Cursor npkiCursor = null;
  private Cursor gpkiCursor = null;
  private Cursor ppkiCursor = null;
  private Cursor mpkiCursor = null;
  
  public CertDatabase(Context context) {
    this.context = context;
    // The helper only creates or upgrades the file when open() asks it for a database, not here.
    dbHelper = new CertDbHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION, 
        NPKI_MASK | GPKI_MASK | PPKI_MASK | MPKI_MASK);
  }
  
  /**
   * Falls back to a read-only handle when a writable one cannot be opened; in that case later
   * insert, update and delete calls fail in SQLite instead of here.
   */
  public final void open() throws Exception {
    try {
      db = dbHelper.getWritableDatabase();
    } catch(SQLiteException e) {
      db = dbHelper.getReadableDatabase();
    }
    
    // All four cursors use bFind true, so they hold every row of their table whatever the cert
    // type.
    npkiCursor = queryTable(PKI_TYPE_NPKI, CERT_TYPE_RSA, true);
    gpkiCursor = queryTable(PKI_TYPE_GPKI, CERT_TYPE_RSA, true);
    ppkiCursor = queryTable(PKI_TYPE_PPKI, CERT_TYPE_RSA, true);
    mpkiCursor = queryTable(PKI_TYPE_MPKI, CERT_TYPE_RSA, true);
  }
  
  /**
   * Closes the cursors before the database they came from; the fields are not cleared, so calling
   * close() twice closes them again.
   */
  public final void close() {
    if(npkiCursor != null) {
      npkiCursor.close();
    }

    if(gpkiCursor != null) {
      gpkiCursor.close();
    }
    
    if(ppkiCursor != null) {
      ppkiCursor.close();
    }
    
    if(mpkiCursor != null) {
      mpkiCursor.close();
    }
    if(db != null)
      db.close();
  }
  
  /**
   * Maps pkiType to a table by testing bits from NPKI to MPKI in turn, so the lowest set bit wins:
   * 0x06 selects GPKI and 0x0C selects PPKI. An unknown type is reported and returns null. With
   * bFind false only rows whose CERT_TYPE equals certType come back; with true all rows do. The
   * caller owns and must close the cursor.
   */
  private Cursor queryTable(final int pkiType, final int certType, final boolean bFind) throws Exception {
    Cursor cursor = null;
    // Built from an int, so the WHERE text can only hold digits and a possible minus sign.
    String where = KEY_CERT_TYPE + "=" + certType;
    String func = "SearchTable";
    MagicXSign_Exception.trace("MagicXSign_DB", func, 1, 101);
    
    String tName = "";
    if((pkiType & PKI_TYPE_NPKI) == PKI_TYPE_NPKI) {
      tName = NPKI_TABLE_NAME;
    }else if((pkiType & PKI_TYPE_GPKI) == PKI_TYPE_GPKI) {
      tName = GPKI_TABLE_NAME;
    }else if((pkiType & PKI_TYPE_PPKI) == PKI_TYPE_PPKI) {
      tName = PPKI_TABLE_NAME;
    }else if((pkiType & PKI_TYPE_MPKI) == PKI_TYPE_MPKI) {
      tName = MPKI_TABLE_NAME;
    }else {
      String errMsg = "Not Supported PKI Type[" + pkiType + "]";
      MagicXSign_Exception.reportError("MagicXSign_DB", 1013, errMsg, 2, 301);
      MagicXSign_Exception.trace("MagicXSign_DB", "Serach" + "Table", 3, 101);
      return null;
    }
    
    String targetTable = "TABLE[" + tName + "]";
    // The full-table branch ignores certType and leaves the where text unused.
    if(bFind == true) {
      /* FindAll */
      cursor = db.query(tName, null, null, null, null, null, null);
      MagicXSign_Exception.trace("MagicXSign_DB", targetTable + " Search All Rows", 2, 101);  		        		
    }else {
      /* Find Table with CertType */
      cursor = db.query(tName, null, where, null, null, null, null);
      MagicXSign_Exception.trace("MagicXSign_DB", targetTable + " Search some Rows" + " WHERE[" + where + "]", 2, 101);
    }
    MagicXSign_Exception.trace("MagicXSign_DB", func, 3, 101);

    return cursor;
  }

  /**
   * Same table choice as queryTable, but the filter always includes CERT_TYPE and adds the
   * key-type flags, for example certType 0 and KEY_TYPE_SIGN gives "CERT_TYPE=0 AND
   * KEY_TYPE_SIGN=1". The bFind argument has no effect. A key type other than 0, 1 or 2 is
   * reported and returns null.
   */
  private Cursor queryTableByKeyType(final int pkiType, final int certType, final int keyType, final boolean bFind) throws Exception {
	  Cursor cursor = null;
	  String where = KEY_CERT_TYPE + "=" + certType;
	  String func = "SearchTable";
	  MagicXSign_Exception.trace("MagicXSign_DB", func, 1, 101);

	  String tName = "";
	  if((pkiType & PKI_TYPE_NPKI) == PKI_TYPE_NPKI) {
		  tName = NPKI_TABLE_NAME;
	  }else if((pkiType & PKI_TYPE_GPKI) == PKI_TYPE_GPKI) {
		  tName = GPKI_TABLE_NAME;
	  }else if((pkiType & PKI_TYPE_PPKI) == PKI_TYPE_PPKI) {
		  tName = PPKI_TABLE_NAME;
	  }else if((pkiType & PKI_TYPE_MPKI) == PKI_TYPE_MPKI) {
		  tName = MPKI_TABLE_NAME;
	  }else {
		  String errMsg = "Not Supported PKI Type[" + pkiType + "]";
		  MagicXSign_Exception.reportError("MagicXSign_DB", 1013, errMsg, 2, 301);
		  MagicXSign_Exception.trace("MagicXSign_DB", "Serach" + "Table", 3, 101);
		  return null;
	  }

	  String targetTable = "TABLE[" + tName + "]";

		  /* Find Table with Key Type */
	  if(keyType == KEY_TYPE_ALL) {
		  where += " AND KEY_TYPE_SIGN=1 AND KEY_TYPE_KM=2";
	  }
	  else if(keyType == KEY_TYPE_SIGN) {
		  where += " AND KEY_TYPE_SIGN=" + keyType;
	  }
	  else if(keyType == KEY_TYPE_KM) {
		  where += " AND KEY_TYPE_KM=" + keyType;
	  }
	  else {
		  String errMsg = "Not Supported KEY Type[" + keyType + "]";
		  MagicXSign_Exception.reportError("MagicXSign_DB", 1013, errMsg, 2, 301);
		  MagicXSign_Exception.trace("MagicXSign_DB", "Serach" + "Table", 3, 101);
		  return null;
	  }

	  cursor = db.query(tName, null, where, null, null, null, null);
	  MagicXSign_Exception.trace("MagicXSign_DB", targetTable + " Search some Rows" + " WHERE[" + where + "]", 2, 101);

	  MagicXSign_Exception.trace("MagicXSign_DB", func, 3, 101);

	  return cursor;
  }

  
  /**
   * Returns a cursor already positioned on row nIndex of the key-type-filtered result, or null;
   * the caller must close it. With 3 matching rows, nIndex 2 passes and nIndex 3 fails because 3 <
   * 3 + 1; an empty result fails at moveToFirst.
   */
  private Cursor findCursorByIndex(final int pkiType, final int certType, final int keyType, final int nIndex) throws Exception {
	  Cursor findCursor = null;
	  boolean bFindSuccess = true;
	  String func = "SearchTable_ByIndex";
	  MagicXSign_Exception.trace("MagicXSign_DB", func, 1, 101);
	  
	  findCursor = queryTableByKeyType(pkiType, certType, keyType, false);
	  if(findCursor != null && findCursor.moveToFirst()) {
		  int nTableCnt = findCursor.getCount();
		  String dPrtMsg = "Table Count[" + nTableCnt + "] Search Index[" + nIndex + "]";
		  // The explicit count check runs before moveToPosition, and a negative index is rejected
		  // first.
		  if(nIndex < 0 || nTableCnt < nIndex + 1 || !findCursor.moveToPosition(nIndex)) {
			  bFindSuccess = false;
		  }
		  if(bFindSuccess == false) {
			  dPrtMsg += " Search Fail ";
			  // Closed here so a failed lookup leaves nothing open for the caller.
			  findCursor.close();
			  findCursor = null;
		  }
		  MagicXSign_Exception.trace("MagicXSign_DB", dPrtMsg, 2, 101);
	  }else {
		  MagicXSign_Exception.trace("MagicXSign_DB", "Target Cursor is null", 2, 201);
		  if(findCursor != null) {
			  findCursor.close();
		  }
		  findCursor = null;
	  }
	  MagicXSign_Exception.trace("MagicXSign_DB", func, 3, 101);
	  
	  return findCursor;
  }
  
  /**
   * Scans rows whose CERT_TYPE equals certType in query order and returns the zero-based position
   * of the first exact DN match, or -1 when the table is empty, the type is unknown or no row
   * matches. The position is counted without the key-type filter, so it suits updateCertByIndex
   * rather than findCursorByIndex.
   */
  private int findDnIndex(final int pkiType, final int certType, final String targetDn) throws Exception {
	  int nIndex = -1;
	  boolean bFindSuccess = false;
	  Cursor findCursor = null;
	  String func = "SearchTable_ByDN";
	  MagicXSign_Exception.trace("MagicXSign_DB", func, 1, 101);
	  
	  findCursor = queryTable(pkiType, certType, false);
	  if(findCursor != null && findCursor.moveToFirst()) {
		  String dbgMsg = "Search Table ->";
		  do {
			  // nIndex starts at -1, so the first row visited becomes 0.
			  nIndex += 1;
			  String dn = findCursor.getString(INDEX_DN);
			  dbgMsg += " <" + nIndex + "> DN=" + dn + " ->";
			  // compareTo gives a case-sensitive, exact comparison.
			  if(dn.compareTo(targetDn) == 0) {
				  bFindSuccess = true;
				  dbgMsg += " Find Success!!";
				  break;
			  }
		  }while(findCursor.moveToNext());
		  
		  if(bFindSuccess == false) {
			  dbgMsg += " Find Fail!!T^T";
			  // Reset because the loop left nIndex at the last row's position.
			  nIndex = -1;
		  }
		  MagicXSign_Exception.trace("MagicXSign_DB", dbgMsg, 2, 101);
	  }else {
		  MagicXSign_Exception.trace("MagicXSign_DB", "Target Cursor is null", 2, 201);
	  }
	  if(findCursor != null)
		  findCursor.close();
	  MagicXSign_Exception.trace("MagicXSign_DB", func, 3, 101);
	  
	  return nIndex;
  }
  
  /**
   * Reads the DN at position nIndex in the key-type-filtered rows, closes the cursor and returns
   * the DN, or null when no row exists at that position.
   */
  private String readDn(final int pkiType, final int certType, final int keyType, final int nIndex) throws Exception {
	  Cursor cursor = null;
	  String msg;
	  String dn = null;
	  MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 1, 101);	
	  
	  cursor = findCursorByIndex(pkiType, certType, keyType, nIndex);
	  if(cursor != null) {
		  if((dn = cursor.getString(INDEX_DN)) != null) {
			  msg = "Target DN=" + dn;
		  }else {
			  msg = "Target DN is null";
		  }
		  MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
	  }else {
		  MagicXSign_Exception.trace("MagicXSign_DB", "Target Cursor is null", 2, 201);
	  }
	  if(cursor != null)
		  cursor.close();
	  MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 3, 101);
	  
	  return dn;
  }

  /**
   * Picks the cert column from keyType, with KEY_TYPE_ALL reading the signing cert, then reads it
   * from row nIndex of the rows matching both cert type and key type. Returns null and reports an
   * error when the key type is unknown, no row exists at that position or the column is NULL.
   */
  public final synchronized byte[] readCert(final int pkiType, final int certType, final int keyType, final int nIndex) throws Exception {
    Cursor cursor = null;
    String msg;
    byte[] cert = null;
    int targetCol = INDEX_SIGN_CERT;
    MagicXSign_Exception.trace("MagicXSign_DB", "ReadCert", 1, 101);
    // Checked before any query, so an unknown key type never reaches findCursorByIndex.
    if(keyType == KEY_TYPE_SIGN || keyType == KEY_TYPE_ALL){
      targetCol = INDEX_SIGN_CERT;
    }else if(keyType == KEY_TYPE_KM){
      targetCol = INDEX_KM_CERT;
    }else {
      /* Error!! 지원되지 않은 KeyType을 Read하려는 경우이다. ERROR!!! */
      msg = "Not Supported Key Type[" + keyType + "]";
      MagicXSign_Exception.reportError("MagicXSign_DB", 1013, msg, 2, 301);
      MagicXSign_Exception.trace("MagicXSign_DB", "ReadCert", 3, 101);
      return null;
    }
    
    cursor = findCursorByIndex(pkiType, certType, keyType, nIndex);
    if(cursor != null) {
      // The blob is copied out before the cursor is closed, so the returned array stays valid
      // afterwards.
      if((cert = cursor.getBlob(targetCol)) != null) {
        // Concatenating a byte[] prints its type and identity hash rather than its contents; the
        // length on the next line is the useful part.
        msg = "Target Cert=" + cert;
        msg += " CertLen=" + cert.length;
      }else {
        msg = "Target Cert is null";
      }
      MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    }else {
      MagicXSign_Exception.trace("MagicXSign_DB", "Target Cursor is null", 2, 201);
    }
    if(cursor != null)
      cursor.close();
    
    // A NULL column and a missing row both end here with the same error code.
    if(cert == null) {
      msg = "Read Cert From DB is Failed";
      MagicXSign_Exception.reportError("MagicXSign_DB", 2504, msg, 2, 301);
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "ReadCert", 3, 101);
    
    return cert;
  }
  
  /**
   * Same lookup as readCert, but returns the private-key column of the chosen pair, SIGN_KEY for
   * KEY_TYPE_SIGN or KEY_TYPE_ALL and KM_KEY for KEY_TYPE_KM, with its own error code when nothing
   * is read.
   */
  public final synchronized byte[] readPriKey(final int pkiType, final int certType, final int keyType, final int nIndex) throws Exception {
    Cursor cursor = null;
    String msg;
    byte[] priKey = null;
    int targetCol = INDEX_SIGN_KEY;
    
    MagicXSign_Exception.trace("MagicXSign_DB", "ReadPriKey", 1, 101);
    if(keyType == KEY_TYPE_SIGN || keyType == KEY_TYPE_ALL){
      targetCol = INDEX_SIGN_KEY;
    }else if(keyType == KEY_TYPE_KM){
      targetCol = INDEX_KM_KEY;
    }else {
      /* Error!! 지원되지 않은 KeyType을 Read하려는 경우이다. ERROR!!! */
      msg = "Not Supported Key Type[" + keyType + "]";
      MagicXSign_Exception.reportError("MagicXSign_DB", 1013, msg, 2, 301);
      MagicXSign_Exception.trace("MagicXSign_DB", "ReadPriKey", 3, 101);
      return null;
    }

    cursor = findCursorByIndex(pkiType, certType, keyType, nIndex);
    if(cursor != null) {
      if((priKey = cursor.getBlob(targetCol)) != null) {
        msg = "Target Prikey=" + priKey + " PrkiKeyLen=" + priKey.length;
      }else {
        msg = "Target PriKey is null";
      }
      MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    }else {
      MagicXSign_Exception.trace("MagicXSign_DB", "Target Cursor is null", 2, 201);
    }
    if(cursor != null)
      cursor.close();
    
    if(priKey == null) {
      msg = "Read PriKey From DB is Failed";
      MagicXSign_Exception.reportError("MagicXSign_DB", 2507, msg, 2, 301);
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "ReadPriKey", 3, 101);
    
    return priKey;
  }
  
  /**
   * Deletes the row whose DN sits at position nIndex of the key-type-filtered rows, then requeries
   * the shared cursors. Returns false for an unmatched PKI type or when no row was removed.
   */
  public final synchronized boolean deleteCert(final int pkiType, final int certType, final int keyType, final int nIndex) throws Exception {
    String msg;	  
    
    boolean bResult = false;
    MagicXSign_Exception.trace("MagicXSign_DB", "DeleteCert", 1, 101);
    /* 어떤 Table을 갱신할 것인가 설정 */
    String tName = "";
    // Unlike queryTable, this switch needs an exact single-bit value, so combined masks are
    // rejected here.
    switch(pkiType) {
      case PKI_TYPE_NPKI:
      	tName = NPKI_TABLE_NAME;
        break;
      case PKI_TYPE_GPKI:
      	tName = GPKI_TABLE_NAME;
      	break;
      case PKI_TYPE_PPKI:
      	tName = PPKI_TABLE_NAME;
      	break;
      case PKI_TYPE_MPKI:
      	tName = MPKI_TABLE_NAME;
        break;
      default:
    	  msg = "Not Supported PKI Type[" + pkiType + "]";
    	  MagicXSign_Exception.reportError("MagicXSign_DB", 1013, msg, 2, 301);
    	  MagicXSign_Exception.trace("MagicXSign_DB", "DelteCert", 3, 101);
    	  return false;
    }
    /* where 문 구성 */
    String targetDn = readDn(pkiType, certType, keyType, nIndex);
    // Used only in the trace; the delete below binds the DN as an argument instead.
    String where = KEY_ID + "=\"" + targetDn + "\"";
    msg = "Where=" + where;
    MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    
    // When readDn found no row, targetDn is null and String.valueOf turns it into the text "null",
    // so the delete matches only a DN with that exact text and normally removes nothing.
    int ret = db.delete(tName, KEY_ID + "=?", new String[] { String.valueOf(targetDn) });
    if(ret <= 0) {
    	msg = "Delete Cert From DB is Failed";
    	MagicXSign_Exception.reportError("MagicXSign_DB", 2505, msg, 2, 301);
    }else {
    	requeryCursors();
    	bResult = true;
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "DeleteCert", 3, 101);
    
    return bResult;
  }

  /**
   * Inserts a row, or updates the existing one when the DN is already stored with the same cert
   * type. All four blobs go into the new row as given, so a null blob leaves that column NULL.
   * Returns true once the database reports a row written.
   */
  public final synchronized boolean
  insertCert(final int pkiType, final int certType, final int keyType, final String dn, 
             final byte[] keySignCert, final byte[] keySignPri, 
             final byte[] keyKMCert, final byte[] keyKMPri) throws Exception {
    String msg;	  
    
    long ret = 0;
    boolean bResult = false;
    ContentValues values = new ContentValues();
    MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 1, 101);
    
    /* 어떤 Table을 갱신할 것인가 설정 */
    String tName = "";
    switch(pkiType) {
	case PKI_TYPE_NPKI:
		tName = NPKI_TABLE_NAME;
		break;
	case PKI_TYPE_GPKI:
		tName = GPKI_TABLE_NAME;
		break;
	case PKI_TYPE_PPKI:
		tName = PPKI_TABLE_NAME;
		break;
	case PKI_TYPE_MPKI:
		tName = MPKI_TABLE_NAME;
		break;
	default:
		break;
    }
    // The empty string doubles as the "no table chosen" marker set by the default branch.
    if("".equals(tName)) {
    	msg = "Not Supported PKI Type[" + pkiType + "]";
    	MagicXSign_Exception.reportError("MagicXSign_DB", 1013, msg, 2, 301);
    	MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 3, 101);
    	return false;
    }

    // The lookup filters by cert type only, so a row with this DN but a different cert type is not
    // found here, and the insert below then fails on the primary key.
    int nIndex = findDnIndex(pkiType, certType, dn);
    if(nIndex >= 0) {
    	msg = "This DN is existed,so Update Table";
    	MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    	MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 3, 101);

    	// The found index is in the cert-type-only ordering, matching what updateCertByIndex
    	// expects; keyType is not passed on, so the flags there follow which certs are non-null.
    	return updateCertByIndex(pkiType, certType, nIndex, dn, keySignCert, keySignPri, keyKMCert, keyKMPri);
    }
    
    String targetTable = "TABLE[" + tName + "]";
    values.put(KEY_ID, dn);
    values.put(KEY_SIGN_CERT, keySignCert);
    values.put(KEY_SIGN_KEY, keySignPri);
    values.put(KEY_KM_CERT, keyKMCert);
    values.put(KEY_KM_KEY, keyKMPri);
    values.put(KEY_CERT_TYPE, certType);
    // Only the flags for the pairs named by keyType are set; any other value inserts the row with
    // both flags NULL, and then no key-type query will ever return it.
    if(keyType == KEY_TYPE_ALL) {
    	values.put(KEY_TYPE_FOR_SIGN, KEY_TYPE_SIGN);
    	values.put(KEY_TYPE_FOR_KM, KEY_TYPE_KM);
    }
    else if(keyType == KEY_TYPE_SIGN) {
			values.put(KEY_TYPE_FOR_SIGN, KEY_TYPE_SIGN);
    } else if(keyType == KEY_TYPE_KM){
      values.put(KEY_TYPE_FOR_KM, KEY_TYPE_KM);
    }
    
    msg = targetTable + " KEY_ID=" + dn;
    msg += " KEY_SIGN_CERT=" + keySignCert;
    if(keySignCert != null) {
      msg += " KEY_SIGN_CERT Len=" + keySignCert.length;
    }
    msg += " KEY_SIGN_KEY=" + keySignPri;
    if(keySignPri != null) {
      msg += " KEY_SIGN_KEY Len=" + keySignPri.length;
    }
    msg += " KEY_KM_CERT=" + keyKMCert;
    if(keyKMCert != null) {
      msg += " KEY_KM_CERT Len=" + keyKMCert.length;
    }
    msg += " KEY_KM_KEY=" + keyKMPri;
    if(keyKMPri != null) {
      msg += " KEY_KM_KEY Len=" + keyKMPri.length;
    }
    msg += " KEY_CERT_TYPE=" + certType;
    MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    // SQLiteDatabase.insert returns -1 on failure, including a duplicate DN, which the check below
    // catches.
    ret = db.insert(tName, null, values);
    MagicXSign_Exception.trace("MagicXSign_DB", "Insert Return=" + ret, 2, 101);
    
    if(ret < 0) {
    	msg = "Write Cert To DB is Failed";
    	MagicXSign_Exception.reportError("MagicXSign_DB", 2503, msg, 2, 301);
    }else {
    	// Requeried only after a real change, so the open cursors reflect the new row.
    	requeryCursors();
    	bResult = true;
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 3, 101);
    
    return bResult;
  }

  /**
   * Replaces one private key at position nIndex of the key-type-filtered rows, keeping the stored
   * DN and certs: KEY_TYPE_SIGN or KEY_TYPE_ALL puts keyCert in SIGN_KEY, KEY_TYPE_KM in KM_KEY.
   * Returns false when the row is missing, the key type is unknown or no row was updated.
   */
  public final synchronized boolean
  updateKey(final int pkiType, final int certType, final int keyType, final int nIndex, final byte[] keyCert) throws Exception {
	  Cursor cursor = null;
	  String msg;
	  
	  boolean bResult = false;
	  MagicXSign_Exception.trace("MagicXSign_DB", "UpdateKey", 1, 101);
	  
	  // The existing columns are read from this cursor, so it stays open until both update
	  // branches are done.
	  cursor = findCursorByIndex(pkiType, certType, keyType, nIndex);
	  if(cursor == null) {
		  msg = "Search PriKey is Failed";
		  MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 201);
		  MagicXSign_Exception.trace("MagicXSign_DB", "UpdateKey", 3, 101);
		  
		  return false;
	  }
	  
	  switch(keyType) {
		  case KEY_TYPE_ALL:
		  case KEY_TYPE_SIGN:
			  // updateCertByDn writes a pair only when its cert is non-null, so the new key lands
			  // only if the row already has a cert for that pair.
			  bResult = updateCertByDn(pkiType, certType, keyType, nIndex, cursor.getString(INDEX_DN), cursor.getBlob(INDEX_SIGN_CERT), keyCert, cursor.getBlob(INDEX_KM_CERT), cursor.getBlob(INDEX_KM_KEY));
			  break;
		  case KEY_TYPE_KM:
			  // The unchanged signing pair is passed back as well, so a stored signing cert is
			  // rewritten with its current values.
			  bResult = updateCertByDn(pkiType, certType, keyType, nIndex, cursor.getString(INDEX_DN), cursor.getBlob(INDEX_SIGN_CERT), cursor.getBlob(INDEX_SIGN_KEY), cursor.getBlob(INDEX_KM_CERT), keyCert);
			  break;
		  default:
			  msg = "Not Supported Key Type[" + keyType + "]";
			  MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 201);
			  break;
	  }
	  msg = "Result=" + 0;
	  MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
	  
	  if(cursor != null) {
		  cursor.close();
		  cursor = null;
	  }

	  if(bResult == false) {
		  msg = "Update Key To DB is Failed";
		  MagicXSign_Exception.reportError("MagicXSign_DB", 2506, msg, 2, 301);
	  }else {
		  requeryCursors();
	  }
	  MagicXSign_Exception.trace("MagicXSign_DB", "UpdateKey", 3, 101);
	  
	  return bResult;
  }
   
  /**
   * Updates the row at position nIndex of the rows filtered by cert type alone, the ordering
   * findDnIndex produces; that is why it queries inline instead of calling readDn, which applies
   * the key-type filter. The dn argument appears only in the trace.
   */
  private synchronized boolean updateCertByIndex(final int pkiType, final int certType, final int nIndex, final String dn, 
                 final byte[] keySignCert, final byte[] keySignPri, 
                 final byte[] keyKmCert, final byte[] keyKmPri) throws Exception {
    String msg;	  
    
    boolean bResult = false;
    ContentValues values = new ContentValues();
    MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 1, 101);
    
    /* 어떤 Table을 갱신할 것인가 설정 */
    String tName = "";
    switch(pkiType) {
    case PKI_TYPE_NPKI:
    	tName = NPKI_TABLE_NAME;
    	break;
    case PKI_TYPE_GPKI:
    	tName = GPKI_TABLE_NAME;
    	break;
    case PKI_TYPE_PPKI:
    	tName = PPKI_TABLE_NAME;
    	break;
    case PKI_TYPE_MPKI:
    	tName = MPKI_TABLE_NAME;
    	break;
    default:
    	break;
    }
    if("".equals(tName)) {
    	msg = "Not Supported PKI Type[" + pkiType + "]";
    	MagicXSign_Exception.reportError("MagicXSign_DB", 1013, msg, 2, 301);
    	MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
    	return false;
    }
    
    /* DN 읽기: 인덱스는 CERT_TYPE으로만 거른 테이블 기준 */
    String targetDn = null;
    MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 1, 101);
    MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByIndex", 1, 101);
    Cursor cursor = queryTable(pkiType, certType, false);
    if(cursor != null && cursor.moveToFirst()) {
    	int nTableCnt = cursor.getCount();
    	String dPrtMsg = "Table Count[" + nTableCnt + "] Search Index[" + nIndex + "]";
    	// Same bounds rule as findCursorByIndex: with 2 rows, nIndex 1 passes and nIndex 2 fails.
    	if(nIndex < 0 || nTableCnt < nIndex + 1 || !cursor.moveToPosition(nIndex)) {
    		dPrtMsg += " Search Fail ";
    		cursor.close();
    		cursor = null;
    	}
    	MagicXSign_Exception.trace("MagicXSign_DB", dPrtMsg, 2, 101);
    }else {
    	MagicXSign_Exception.trace("MagicXSign_DB", "Target Cursor is null", 2, 201);
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByIndex", 3, 101);
    if(cursor != null) {
    	if((targetDn = cursor.getString(INDEX_DN)) != null) {
    		msg = "Target DN=" + targetDn;
    	}else {
    		msg = "Target DN is null";
    	}
    	MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    }else {
    	MagicXSign_Exception.trace("MagicXSign_DB", "Target Cursor is null", 2, 201);
    }
    if(cursor != null)
    	cursor.close();
    MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 3, 101);
    
    /* where 문 구성 */
    String where = KEY_ID + "=\"" + targetDn + "\"";
    msg = "TABLE[" + tName + "] Where=" + where;
    
    // A pair is written only when its cert is non-null, and then its key is written even if null;
    // a pair whose cert is null keeps its stored columns.
    if(keySignCert != null) {
    	values.put(KEY_SIGN_CERT, keySignCert);
    	values.put(KEY_SIGN_KEY, keySignPri);
    	values.put(KEY_TYPE_FOR_SIGN, KEY_TYPE_SIGN);
    }
    if(keyKmCert != null) {
    	values.put(KEY_KM_CERT, keyKmCert);
    	values.put(KEY_KM_KEY, keyKmPri);
    	values.put(KEY_TYPE_FOR_KM, KEY_TYPE_KM);
    }
    // CERT_TYPE is always written, so the row takes the caller's cert type.
    values.put(KEY_CERT_TYPE, certType);
    
    msg += " KEY_ID=" + dn;
    
    msg += " KEY_SIGN_CERT=" + keySignCert;
    if(keySignCert != null) {
    	msg += " KEY_SIGN_CERT Len=" + keySignCert.length;
    }
    msg += " KEY_SIGN_KEY=" + keySignPri;
    if(keySignPri != null) {
    	msg += " KEY_SIGN_KEY Len=" + keySignPri.length;
    }
    
    msg += " KEY_KM_CERT=" + keyKmCert;
    if(keyKmCert != null) {
    	msg += " KEY_KM_CERT Len=" + keyKmCert.length;
    }
    msg += " KEY_KM_KEY=" + keyKmPri;
    if(keyKmPri != null) {
    	msg += " KEY_KM_KEY Len=" + keyKmPri.length;
    }
    msg += " KEY_CERT_TYPE=" + certType;
    
    MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    // Returns the number of rows changed; a null targetDn becomes the text "null" here and
    // normally matches nothing, giving 0 and the failure branch.
    int ret = db.update(tName, values, KEY_ID + "=?", new String[] { String.valueOf(targetDn) });
    if(ret <= 0) {
    	msg = "Update Cert To DB is Failed";
    	MagicXSign_Exception.reportError("MagicXSign_DB", 2503, msg, 2, 301);
    }else {
    	requeryCursors();
    	bResult = true;
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
    
    return bResult;    
  }
   
  /**
   * Same column rules as updateCertByIndex, but finds the row by position in the key-type-filtered
   * rows via readDn, the same ordering updateKey used to read the row. The dn argument is used
   * only in the trace.
   */
  private synchronized boolean updateCertByDn(final int pkiType, final int certType, final int keyType, 
                 final int nIndex, final String dn, 
                 final byte[] keySignCert, final byte[] keySignPri, 
                 final byte[] keyKmCert, final byte[] keyKmPri) throws Exception {
    String msg;	  
    
    boolean bResult = false;
    ContentValues values = new ContentValues();
    MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 1, 101);
    
    /* 어떤 Table을 갱신할 것인가 설정 */
    String tName = "";
    switch(pkiType) {
    case PKI_TYPE_NPKI:
    	tName = NPKI_TABLE_NAME;
    	break;
    case PKI_TYPE_GPKI:
    	tName = GPKI_TABLE_NAME;
    	break;
    case PKI_TYPE_PPKI:
    	tName = PPKI_TABLE_NAME;
    	break;
    case PKI_TYPE_MPKI:
    	tName = MPKI_TABLE_NAME;
    	break;
    default:
    	break;
    }
    if("".equals(tName)) {
    	msg = "Not Supported PKI Type[" + pkiType + "]";
    	MagicXSign_Exception.reportError("MagicXSign_DB", 1013, msg, 2, 301);
    	MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
    	return false;
    }

    /* where 문 구성 */
    String targetDn = readDn(pkiType, certType, keyType, nIndex);
    String where = KEY_ID + "=\"" + targetDn + "\"";
    msg = "TABLE[" + tName + "] Where=" + where;
    
    if(keySignCert != null) {
    	values.put(KEY_SIGN_CERT, keySignCert);
    	values.put(KEY_SIGN_KEY, keySignPri);
    	values.put(KEY_TYPE_FOR_SIGN, KEY_TYPE_SIGN);
    }
    
    if(keyKmCert != null) {
    	values.put(KEY_KM_CERT, keyKmCert);
    	values.put(KEY_KM_KEY, keyKmPri);
    	values.put(KEY_TYPE_FOR_KM, KEY_TYPE_KM);
    }
    values.put(KEY_CERT_TYPE, certType);
    
    msg += " KEY_ID=" + dn;
    msg += " KEY_SIGN_CERT=" + keySignCert;
    if(keySignCert != null) {
    	msg += " KEY_SIGN_CERT Len=" + keySignCert.length;
    }
    msg += " KEY_SIGN_KEY=" + keySignPri;
    if(keySignPri != null) {
    	msg += " KEY_SIGN_KEY Len=" + keySignPri.length;
    }
    msg += " KEY_KM_CERT=" + keyKmCert;
    if(keyKmCert != null) {
    	msg += " KEY_KM_CERT Len=" + keyKmCert.length;
    }
    msg += " KEY_KM_KEY=" + keyKmPri;
    if(keyKmPri != null) {
    	msg += " KEY_KM_KEY Len=" + keyKmPri.length;
    }
    msg += " KEY_CERT_TYPE=" + certType;
    
    MagicXSign_Exception.trace("MagicXSign_DB", msg, 2, 101);
    // The DN is bound as an argument, so the where text built above is only logged.
    int ret = db.update(tName, values, KEY_ID + "=?", new String[] { String.valueOf(targetDn) });
    if(ret <= 0) {
    	msg = "Update Cert To DB is Failed";
    	MagicXSign_Exception.reportError("MagicXSign_DB", 2503, msg, 2, 301);
    }else {
    	requeryCursors();
    	bResult = true;
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
    
    return bResult;    
  } 
  
  /**
   * Brings the four cursors from open() up to date after a write; the count logged is the one
   * before the requery. Null cursors, as before open(), are skipped.
   */
  public final void requeryCursors() throws Exception {
    MagicXSign_Exception.trace("MagicXSign_DB", "UpdateDB", 1, 101);
    if(npkiCursor != null) {
      MagicXSign_Exception.trace("MagicXSign_DB", "NPKICursor Count[" + npkiCursor.getCount() + "]", 2, 101);
      npkiCursor.requery();
    }
    
    if(gpkiCursor != null) {
      MagicXSign_Exception.trace("MagicXSign_DB", "GPKICursro Count[" + gpkiCursor.getCount() + "]", 2, 101);
      gpkiCursor.requery();
    }
    
    if(ppkiCursor != null) {
      MagicXSign_Exception.trace("MagicXSign_DB", "PPKICursor Count[" + ppkiCursor.getCount() + "]", 2, 101);
      ppkiCursor.requery();
    }
    
    if(mpkiCursor != null) {
      MagicXSign_Exception.trace("MagicXSign_DB", "MPKICursor Count[" + mpkiCursor.getCount() + "]", 2, 101);
      mpkiCursor.requery();
    }
    MagicXSign_Exception.trace("MagicXSign_DB", "UpdateDB", 3, 101);
  }
  
  /**
   * Counts rows whose CERT_TYPE equals certType; an empty table or an unknown PKI type gives 0,
   * and a combined mask counts the table queryTable picks for its lowest set bit.
   */
  public final synchronized int getTableCount(final int pkiType, final int certType) throws Exception {
    Cursor cursor = null;
    int nCount = 0;
    
    MagicXSign_Exception.trace("MagicXSign_DB", "GetTableCount", 1, 101);
    cursor = queryTable(pkiType, certType, false);
    // moveToFirst fails on an empty result, so nCount keeps its initial 0.
    if(cursor != null && cursor.moveToFirst()) {
      nCount = cursor.getCount();
      MagicXSign_Exception.trace("MagicXSign_DB", "PKITYPE[" + pkiType +"] CERTTYPE[" + certType + "] Table Count=" + nCount, 2, 101);
    }
    if(cursor != null)
      cursor.close();
    
    MagicXSign_Exception.trace("MagicXSign_DB", "GetTableCount", 3, 101);
    return nCount;
  }

  /**
   * Like getTableCount but also applies the key-type flag filter, so it gives the number of valid
   * positions for readCert, readPriKey, deleteCert and updateKey; an unknown key type gives 0.
   */
  public final synchronized int getTableCountByKeyType(final int pkiType, final int certType, final int keyType) throws Exception {
	  Cursor cursor = null;
	  int nCount = 0;

	  MagicXSign_Exception.trace("MagicXSign_DB", "GetTableCount", 1, 101);
	  cursor = queryTableByKeyType(pkiType, certType, keyType, false);
	  if(cursor != null && cursor.moveToFirst()) {
		  nCount = cursor.getCount();
		  MagicXSign_Exception.trace("MagicXSign_DB", "PKITYPE[" + pkiType +"] CERTTYPE[" + certType + "] KEYTYPE[" + keyType + "] Table Count=" + nCount, 2, 101);
	  }
	  if(cursor != null)
		  cursor.close();

	  MagicXSign_Exception.trace("MagicXSign_DB", "GetTableCount", 3, 101);
	  return nCount;
  }

  /**
   * Opens CERT.db at DATABASE_VERSION and creates or rebuilds tables through SQLiteOpenHelper
   * callbacks, which run when open() first asks for a database.
   */
  private static final class CertDbHelper extends SQLiteOpenHelper {
	  private int tableMask = 0;

	  public CertDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int tableMask) {
		  super(context, name, null, DATABASE_VERSION);
		  // tableMask holds all four bits, so each callback below acts on every table its code
		  // names.
		  this.tableMask = NPKI_MASK | GPKI_MASK | PPKI_MASK | MPKI_MASK;
	  }


    /**
     * Runs only when the database file does not yet exist; dropping first lets it start from empty
     * tables whatever state it meets.
     */
    public final void onCreate(SQLiteDatabase db) {
      if((tableMask & NPKI_MASK) != 0) {
      	db.execSQL("DROP TABLE IF EXISTS " + NPKI_TABLE_NAME);
      	// DN is the text primary key; the blob columns come before CERT_TYPE and the flags, giving
      	// the positions the INDEX_* constants rely on.
      	db.execSQL("create table " + NPKI_TABLE_NAME 
      			+ " (" + KEY_ID + " text primary key, "
      			+ KEY_SIGN_CERT + " BLOB, " 
      			+ KEY_SIGN_KEY + " BLOB, " 
      			+ KEY_KM_CERT + " BLOB, "
      			+ KEY_KM_KEY + " BLOB, "
      			+ KEY_CERT_TYPE + " integer, " 
      			+ KEY_TYPE_FOR_SIGN + " integer, "
      			+ KEY_TYPE_FOR_KM + " integer )");
      }
      
      if((tableMask & GPKI_MASK) != 0) {
      	db.execSQL("DROP TABLE IF EXISTS " + GPKI_TABLE_NAME);
      	db.execSQL("create table " + GPKI_TABLE_NAME 
      			+ " (" + KEY_ID + " text primary key, " 
      			+ KEY_SIGN_CERT + " BLOB, " 
      			+ KEY_SIGN_KEY + " BLOB, " 
      			+ KEY_KM_CERT + " BLOB, "
      			+ KEY_KM_KEY + " BLOB, "
      			+ KEY_CERT_TYPE + " integer, " 
      			+ KEY_TYPE_FOR_SIGN + " integer, "
      			+ KEY_TYPE_FOR_KM + " integer )");
      }

      if((tableMask & PPKI_MASK) != 0) {
       	db.execSQL("DROP TABLE IF EXISTS " + PPKI_TABLE_NAME);
      	db.execSQL("create table " + PPKI_TABLE_NAME 
      			+ " (" + KEY_ID + " text primary key, " 
      			+ KEY_SIGN_CERT + " BLOB, " 
      			+ KEY_SIGN_KEY + " BLOB, " 
      			+ KEY_KM_CERT + " BLOB, "
      			+ KEY_KM_KEY + " BLOB, "
      			+ KEY_CERT_TYPE + " integer, " 
      			+ KEY_TYPE_FOR_SIGN + " integer, "
      			+ KEY_TYPE_FOR_KM + " integer )");    
      }
      
      if((tableMask & MPKI_MASK) != 0) {
      	db.execSQL("DROP TABLE IF EXISTS " + MPKI_TABLE_NAME);
      	db.execSQL("create table " + MPKI_TABLE_NAME 
      			+ " (" + KEY_ID + " text primary key, "
      			+ KEY_SIGN_CERT + " BLOB, " 
      			+ KEY_SIGN_KEY + " BLOB, " 
      			+ KEY_KM_CERT + " BLOB, "
      			+ KEY_KM_KEY + " BLOB, "
      			+ KEY_CERT_TYPE + " integer, " 
      			+ KEY_TYPE_FOR_SIGN + " integer, "
      			+ KEY_TYPE_FOR_KM + " integer )");
      }
    }

    /**
     * Upgrading drops and recreates only the MPKI table, so its rows are lost while the other
     * three tables keep their data and columns.
     */
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	if((tableMask & MPKI_MASK) != 0) {
    		db.execSQL("DROP TABLE IF EXISTS " + MPKI_TABLE_NAME);
    		db.execSQL("create table " + MPKI_TABLE_NAME
    				+ " (" + KEY_ID + " text primary key, "
    				+ KEY_SIGN_CERT + " BLOB, "
    				+ KEY_SIGN_KEY + " BLOB, "
    				+ KEY_KM_CERT + " BLOB, "
    				+ KEY_KM_KEY + " BLOB, "
    				+ KEY_CERT_TYPE + " integer, "
    				+ KEY_TYPE_FOR_SIGN + " integer, "
    				+ KEY_TYPE_FOR_KM + " integer )");
    	}
    }
  }
}
