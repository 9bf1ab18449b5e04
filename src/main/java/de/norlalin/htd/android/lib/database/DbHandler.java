/*
 * Keeps the app's local SQLite store as one SQLiteOpenHelper: onCreate builds the schema,
 * onUpgrade migrates older files step by step, and public methods read and write the tables
 * tarife, berechtigung, favoriten, points, mitteilung, config, templateVersions, auskunftanfrage,
 * docs, stoer, style and per-KVP word lists. Public methods that run SQL first set the shared
 * database field from getReadableDatabase or getWritableDatabase, then turn cursor rows into
 * objects such as KvpRecord, Ticket2, KvpInfo, Place2, RouteRecord, AuskunftMessage or Document.
 * Writes mostly look a row up by a natural key such as ticketId, id_kvp or name, then insert or
 * update. Many SQLExceptions are logged through AppLog and swallowed, so a caller sees failure
 * only where a boolean is returned. The style table and the word list tables are created on demand
 * rather than in onCreate.
 */
package de.norlalin.htd.android.lib.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.dbobj.RouteRecord;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ServiceConfig;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.FileUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Only one instance exists per process, reached through getInstance, since the constructor is
 * private.
 */
public final class DbHandler extends SQLiteOpenHelper {    

  /**
   * Reassigned at the start of the methods that use it; clearTarifData has no assignment of its
   * own and relies on deleteTarif having set it just before.
   */
  private SQLiteDatabase database = null;
  /**
   * Set by the first getInstance call and cleared by resetDatabase; until then every call returns
   * this same object.
   */
  private static DbHandler instance = null;
  /**
   * Static so that resetDatabase can clear it; used for the aktueller_Ort string in getPoints, for
   * KvpConfig2 in storeTarif and for deleting and reopening the file in resetDatabase.
   */
  private static Context appContext = null;
  private final static String DATABASE_NAME = "HandyTicket_Deutschland";
  /**
   * Passed to SQLiteOpenHelper; when a stored file has a lower version, onUpgrade runs one step
   * for each version from the stored one plus one up to this value, so a schema change needs a
   * higher number here and a matching case in onUpgrade.
   */
  private static int DATABASE_VERSION = 17;

  private DbHandler (Context context){
    // The null cursor factory gives the default cursors; the file itself is opened only on the
    // first getReadableDatabase or getWritableDatabase call.
    super (context, DATABASE_NAME, null, DATABASE_VERSION);
    appContext = context;
  }
  
  /**
   * The context of the first call is kept; contexts passed later are ignored until resetDatabase
   * clears instance, after which the next call builds a new helper.
   */
  public static DbHandler getInstance(Context context){
    if (instance == null){
      instance = new DbHandler(context);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Runs on a file that has no schema version yet. Every statement uses IF NOT EXISTS, which
		// also lets the default branch of onUpgrade call this after dropping only some tables,
		// leaving the others as they are.
		AppLog.info("DBHandler", "onCreate");

		// 1. create the tables
		// 1.1) Tarife
		String createTable = "CREATE TABLE IF NOT EXISTS tarife(id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),is_external varchar(100),assortmentDescr varchar(100),xml_data text,lists varchar(1000))";
		sqLiteDatabase.execSQL(createTable);

		// 1.2) TemplateVersions
		createTable = "CREATE TABLE IF NOT EXISTS templateVersions(id integer primary key,id_kvp integer,version integer)";
		sqLiteDatabase.execSQL(createTable);

		// 1.3) Favoriten
		createTable = "CREATE TABLE IF NOT EXISTS favoriten(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,disp_name varchar(50),beschreibung varchar(255),ver varchar(10),xml_data varchar(10000))";
		sqLiteDatabase.execSQL(createTable);

		// 1.4) POINTS
		createTable = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer, dtime long)";
		sqLiteDatabase.execSQL(createTable);

		// 1.5) Berechtigungen
		createTable = "CREATE TABLE IF NOT EXISTS berechtigung(id integer primary key AUTOINCREMENT,id_kvp integer,id_pv integer,ticketId varchar(100),sicherheitsMerkmal varchar(100),beschreibung varchar(1000),preis varchar(15),barcode varchar(1000),gueltigBeginn varchar(20),gueltigEnde varchar(20),stornoEnde varchar(20),favorit varchar(10000),tarifinfo varchar(10000),logo varchar(10000),credentials01 varchar(100),credentials02 varchar(100),credentials03 varchar(100),kontrolGrafik varchar(10000),external varchar(10),status varchar(10),kaufZeitpunkt varchar(20),user integer,komfort integer,quality integer,area integer,time integer,ident varchar(100),fromValue varchar(100),fromHstId varchar(100),needFromTo integer,fromHst varchar(100),kontrollmedium varchar(100),startZoneId varchar(10),nutzerName varchar(1000),nutzerBirthday varchar(1000),nutzerMedia varchar(1000),startOrt varchar(1000),startHst varchar(1000),secureImage varchar(10000),zielZoneId varchar(10))";
		sqLiteDatabase.execSQL(createTable);

		// 1.6) Mitteilungen
		createTable = "CREATE TABLE IF NOT EXISTS mitteilung(id integer primary key AUTOINCREMENT,title varchar(100),msg varchar(256),mdate long,gelesen integer)";
		sqLiteDatabase.execSQL(createTable);

		// 1.7) General Configuration
		createTable = "CREATE TABLE IF NOT EXISTS config(id integer primary key AUTOINCREMENT,name varchar(100),value varchar(100))";
		sqLiteDatabase.execSQL(createTable);

		// 1.8) Save route requests
		createTable = "CREATE TABLE IF NOT EXISTS auskunftanfrage(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,xml_data varchar(10000))";
		sqLiteDatabase.execSQL(createTable);

		// 1.9) Documents
		createTable = "CREATE TABLE IF NOT EXISTS docs(id integer primary key AUTOINCREMENT,kvp integer,docname varchar(80),doctype varchar(4),docdate varchar(20))";
		sqLiteDatabase.execSQL(createTable);

		// 1.10) Disruptions
		createTable = "CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))";
		// stoer has no primary key; updateStoerungen replaces a KVP's rows by deleting them before
		// inserting the new ones.
		sqLiteDatabase.execSQL(createTable);
		
		// 1.11) Control data
		createTable = "CREATE TABLE IF NOT EXISTS kontroll_daten(id integer primary key AUTOINCREMENT,geschlecht varchar(1),geburtsdatum varchar(10),name varchar(100),vorname varchar(1000))";
    sqLiteDatabase.execSQL(createTable);
	}
	
  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Each pass applies the step that produces version i. Example from 5 to 8: i takes 6, 7
		// and 8, calling upgradeToV6, upgradeToV7 and upgradeToV8 in that order, so each step can
		// rely on the tables left by the ones before it.
		AppLog.info("DBHandler", "onUpgrade: " + oldVersion + " -> " + newVersion);
		// loop through every version upgrade step
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			boolean dbDeleted = false;
			switch (i) {
			case 2:
				// Trace from version 1: i is 2, the extra i++ makes it 3 and the loop's own i++
				// makes it 4, so upgradeToV3 runs only for files that were already at version 2.
				upgradeToV2(sqLiteDatabase);
				// the step to version 3 is skipped after this one
				i++;
				break;
			case 3:
				upgradeToV3(sqLiteDatabase);
				break;
			case 4:
				upgradeToV4(sqLiteDatabase);
				break;
			case 5:
				upgradeToV5(sqLiteDatabase);
				break;
			case 6:
				upgradeToV6(sqLiteDatabase);
				break;
			case 7:
				upgradeToV7(sqLiteDatabase);
				break;
			case 8:
				upgradeToV8(sqLiteDatabase);
				break;
			case 9:
			  upgradeToV9(sqLiteDatabase);
        break;
      case 10:
        upgradeToV10(sqLiteDatabase);
        break;
      case 11:
        // Steps 11 and 12 both log v11; step 11 adds user, komfort, quality, area, time and the
        // two zone id columns, step 12 the ident and from columns.
        upgradeToV11Comfort(sqLiteDatabase);
        break;
      case 12:
        upgradeToV11Ident(sqLiteDatabase);
        break;
      case 13:
        upgradeToV13(sqLiteDatabase);
        break;
      case 14:
        upgradeToV14(sqLiteDatabase);
        break;
      case 15:
        upgradeToV15(sqLiteDatabase);
        break;
      case 16:
        upgradeToV16(sqLiteDatabase);
        break;
      case 17:
        upgradeToV17(sqLiteDatabase);
        break;

			      // Taken for any step number without a case of its own. The drop list leaves
			      // templateVersions and kontroll_daten untouched, as well as style and word list
			      // tables; because onCreate uses IF NOT EXISTS, those keep their rows.
			      default:
			        // drop all tables and recreate the database
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tarife");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS topseller");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS favoriten");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS points");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS berechtigung");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mitteilung");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS config");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS auskunftanfrage");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS docs");
			        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS stoer");
	            onCreate(sqLiteDatabase); // recreate
	            dbDeleted = true;
	            break;
			}
			// Setting i to newVersion makes the loop's i++ end the loop, since onCreate has
			// already built the latest layout.
			if (dbDeleted){
			  // we have deleted the whole database so skip all additional steps
			  // by jumping to the last version
			  i = newVersion;
			}
		}
	}

  
  /* 
   * upgradeToV17
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV17(SQLiteDatabase sqLiteDatabase){
	  // addColumnIfMissing makes this step safe to repeat: on a file whose berechtigung already
	  // has secureImage, as one built by onCreate at this version, it changes nothing.
	  addColumnIfMissing(sqLiteDatabase, "berechtigung", "secureImage", "varchar(10000)");
  }

  /* 
   * upgradeToV16
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV16(SQLiteDatabase sqLiteDatabase){
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "startOrt", "varchar(1000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "startHst", "varchar(1000)");
  }
  
  /* 
   * upgradeToV15
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV15(SQLiteDatabase sqLiteDatabase){
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "nutzerName", "varchar(1000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "nutzerBirthday", "varchar(1000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "nutzerMedia", "varchar(1000)");
  }
  
  /* 
   * upgradeToV14
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV14(SQLiteDatabase sqLiteDatabase){
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "kontrollmedium", "varchar(100)");
  }
  
  /* 
   * upgradeToV13
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV13(SQLiteDatabase sqLiteDatabase){
    // IF NOT EXISTS lets this run on files where the table was already created.
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS templateVersions(id integer primary key,id_kvp integer,version integer)");
  }

  /* 
   * upgradeToV11Ident
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV11Ident(SQLiteDatabase sqLiteDatabase){
    AppLog.info("DBHandler", "Performing db upgrade to v11");
    // Berechtigung Table
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "ident", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "fromValue", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "fromHstId", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "needFromTo", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "fromHst", "varchar(100)");
  }
  
  /*
   * upgradeToV11Comfort
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV11Comfort(SQLiteDatabase sqLiteDatabase){
    AppLog.info("DBHandler", "Performing db upgrade to v11");
    // Berechtigung Table
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "user", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "komfort", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "quality", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "area", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "time", "integer");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "startZoneId", "varchar(10)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "zielZoneId", "varchar(10)");
  }
  
  /*
   * upgradeToV10
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV10(SQLiteDatabase sqLiteDatabase){
    AppLog.info("DBHandler", "Performing db upgrade to v10");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "status", "varchar(10)");
  }
  
  /*
   * upgradeToV9
   * 
   * @param sqLiteDatabase
   */
  private void upgradeToV9(SQLiteDatabase sqLiteDatabase){
    AppLog.info("DBHandler", "Performing db upgrade to v9");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "logo", "varchar(10000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "credentials01", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "credentials02", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "credentials03", "varchar(100)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "kontrolGrafik", "varchar(10000)");
    addColumnIfMissing(sqLiteDatabase, "berechtigung", "external", "varchar(10)");
  }

  /*
   * upgradeToV8
   * 
   * 
   * @param sqLiteDatabase
   */
	private void upgradeToV8(SQLiteDatabase sqLiteDatabase) {
		// The two columns are added first, then the whole table is rebuilt. INSERT ... SELECT *
		// copies by position, so tarife must then hold exactly the eight columns of tarife_temp in
		// this order: id_kvp, name, ver, reg_url, xml_data, lists, is_external, assortmentDescr.
		addColumnIfMissing(sqLiteDatabase, "tarife", "is_external", "varchar(100)");
		addColumnIfMissing(sqLiteDatabase, "tarife", "assortmentDescr", "varchar(100)");

		// recreate the control data table
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS kontroll_daten");
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS kontroll_daten(id integer primary key AUTOINCREMENT,geschlecht varchar(1),geburtsdatum varchar(10),name varchar(100),vorname varchar(1000))");
    
		// move data in tariff table to new table
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS tarife_temp (id_kvp integer primary key,");
		sb.append("name");
		sb.append(" varchar(100),");
		sb.append("ver");
		sb.append(" varchar(10),");
		sb.append("reg_url");
		sb.append(" varchar(100),");
		sb.append("xml_data");
		sb.append(" text,");
		sb.append("lists");
		sb.append(" varchar(1000),");
    sb.append("is_external varchar(100),");
    sb.append("assortmentDescr varchar(100))");
    
		String createTableSql = sb.toString();
		sqLiteDatabase.execSQL(createTableSql);
		// Copies every row into the new table; SQLite rejects the statement when the two tables
		// differ in column count.
		String copySql = "INSERT INTO tarife_temp SELECT * FROM tarife";
		sqLiteDatabase.execSQL(copySql);
		// The drop has to come before the rename, because RENAME TO fails while a table with the
		// target name exists.
		String dropSql = "DROP TABLE IF EXISTS tarife";
		sqLiteDatabase.execSQL(dropSql);
		String renameSql = "ALTER TABLE tarife_temp RENAME TO tarife";
		sqLiteDatabase.execSQL(renameSql);
	}
	
  /*
   * upgradeToV7
   * 
   * 
   * @param sqLiteDatabase
   */
	private void upgradeToV7(SQLiteDatabase sqLiteDatabase) {
    // move data in tariff table to new table
    StringBuffer sb = new StringBuffer();
    // Rebuilds tarife with its six-column layout; as in upgradeToV8 the copy below is positional,
    // so the existing table must have these six columns in this order.
    sb.append("CREATE TABLE IF NOT EXISTS tarife_temp (id_kvp integer primary key,");
    sb.append("name");
    sb.append(" varchar(100),");
    sb.append("ver");
    sb.append(" varchar(10),");
    sb.append("reg_url");
    sb.append(" varchar(100),");
    sb.append("xml_data");
    sb.append(" text,");
    sb.append("lists");
    sb.append(" varchar(1000))");
    
    String createTableSql = sb.toString();
    sqLiteDatabase.execSQL(createTableSql);
    String copySql = "INSERT INTO tarife_temp SELECT * FROM tarife";
    sqLiteDatabase.execSQL(copySql);
    String dropSql = "DROP TABLE IF EXISTS tarife";
    sqLiteDatabase.execSQL(dropSql);
    String renameSql = "ALTER TABLE tarife_temp RENAME TO tarife";
    sqLiteDatabase.execSQL(renameSql);
    // topseller is also in the drop list of onUpgrade's default branch; onCreate does not create
    // it.
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS topseller");
  }

	/*
	 * upgradeToV6
	 * 
	 * 
	 * @param sqLiteDatabase
	 */
	private void upgradeToV6(SQLiteDatabase sqLiteDatabase) {
         // Only the rows go; the points layout stays.
         deleteOldPoints(sqLiteDatabase);
	}
	
	private void deleteOldPoints(SQLiteDatabase sqLiteDatabase) {
	  try {
	    // A failing DELETE, such as on a file without the table, is only logged, so the upgrade
	    // carries on with the next step.
	    sqLiteDatabase.execSQL("DELETE FROM points");
	  }
	  catch (SQLException e) {
	    AppLog.error("DBHandler", "SQLException in deleteOldPointsForKvb");
	  }
	  
	}

	/*
	 * upgradeToV5
	 * 
	 * recreate stoer table
	 * 
	 * @param sqLiteDatabase
	 */
	private void upgradeToV5(SQLiteDatabase sqLiteDatabase) {
	  // Drop then create replaces the layout and discards every stored disruption row.
	  sqLiteDatabase.execSQL("DROP TABLE IF EXISTS stoer");
	  // 1.10) Disruptions
    String createTable = "CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))";
    sqLiteDatabase.execSQL(createTable);
	}

	/*
	 * upgradeToV4
	 * 
	 * add column "lists" to tarif table
	 * 
	 * @param sqLiteDatabase
	 */
	private void upgradeToV4(SQLiteDatabase sqLiteDatabase) {
	  // The same check addColumnIfMissing performs, written out.
	  if (!columnExists(sqLiteDatabase, "tarife", "lists")) {
	    StringBuffer sb = new StringBuffer();
	    sb.append("ALTER TABLE tarife");
	    sb.append(" ADD COLUMN lists varchar(1000)");
	    String sql = sb.toString();
	    sqLiteDatabase.execSQL(sql);
    }
	}
  
	/*
	 * upgradeToV3
	 * 
	 * @param sqLiteDatabase
	 */
	private void upgradeToV3(SQLiteDatabase sqLiteDatabase) {
		// 1. in case there is an incompatible version of points table or some columns are missing, delete and recreate table points
		boolean recreatePointsTable = false;
		// The probe reads every row through Place2(cursor); if all rows convert, the table is
		// kept. Any exception marks it for rebuilding, and so does an empty table, where
		// rebuilding loses nothing.
		Cursor cursor = null;
		try {
		  // if this native select fails we need to create the table anyhow
			// 1.1) check the column information of the table points
			cursor = sqLiteDatabase.rawQuery("SELECT * FROM points", null);
			if (cursor.moveToFirst()) {
				do {
					new Place2(cursor);
				} while (cursor.moveToNext()); // Loop till the last row.
			}
			else {
			  // no rows found, recreate the table
			  recreatePointsTable = true;
			}
			cursor.close();
		}
		catch (Exception e){
		  if (cursor != null) {
		    cursor.close();
		  }
		  recreatePointsTable = true;
		}
		// Drop and create give points the same layout as onCreate.
		if (recreatePointsTable){
		  // 1.2) recreate the points table
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS points");
			// This layout includes the dtime column, as in onCreate.
			String createTable = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer, dtime long)";
			sqLiteDatabase.execSQL(createTable);
		}
		// 2. in case the table berechtigung does not contain the columns for the
		// complete information about the ticket check if the colum tarifinfo exists and
		// if not add the columns
		if (!columnExists(sqLiteDatabase, "berechtigung", "tarifinfo")) {
			String sql = "ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)";
			sqLiteDatabase.execSQL(sql);
		}
		if (!columnExists(sqLiteDatabase, "berechtigung", "id_pv")) {
			String sql = "ALTER TABLE berechtigung ADD COLUMN id_pv integer";
			sqLiteDatabase.execSQL(sql);
		}
		if (!columnExists(sqLiteDatabase, "berechtigung", "kaufZeitpunkt")) {
			String sql = "ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)";
			sqLiteDatabase.execSQL(sql);
		}
	}

	/*
	 * upgradeToV2
	 * 
	 * @param sqLiteDatabase
	 */
	private void upgradeToV2(SQLiteDatabase sqLiteDatabase) {
		// Runs only when the stored file is at version 1, and onUpgrade then skips upgradeToV3.
		AppLog.info("DBHandler", "creating table: auskunftanfrage");
		// 1.8) Save route requests
		String createTable = "CREATE TABLE IF NOT EXISTS auskunftanfrage(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,xml_data varchar(10000))";
		sqLiteDatabase.execSQL(createTable);
		AppLog.info("DBHandler", "creating table: docs");
		// 1.9) create table for documents
		createTable = "CREATE TABLE IF NOT EXISTS docs(id integer primary key AUTOINCREMENT,kvp integer,docname varchar(80),doctype varchar(4),docdate varchar(20))";
		sqLiteDatabase.execSQL(createTable);
		// 2. recreate the points table
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS points");
		// This layout includes the dtime column, as in onCreate.
		createTable = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer, dtime long)";
		sqLiteDatabase.execSQL(createTable);
		// 3. add the columns for the complete information about the ticket
		// to the table berechtigung
		AppLog.info("DBHandler", "new column to table berechtigung");
		// These ALTERs have no columnExists guard; SQLite rejects ADD COLUMN for a name already
		// present, so this step needs a berechtigung table that lacks all three columns.
		String sql = "ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)";
		sqLiteDatabase.execSQL(sql);
		sql = "ALTER TABLE berechtigung ADD COLUMN id_pv integer";
		sqLiteDatabase.execSQL(sql);
		sql = "ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)";
		sqLiteDatabase.execSQL(sql);
	}

	/**
	 * addColumnIfMissing
	 * 
	 * @param sqLiteDatabase
	 * @param tableName
	 * @param columnName
	 * @param type
	 */
	private void addColumnIfMissing(SQLiteDatabase sqLiteDatabase,
			String tableName, String columnName, String type) {
		// Example: (berechtigung, status, varchar(10)) gives ALTER TABLE berechtigung ADD COLUMN
		// status varchar(10). Table, column and type are pasted into the SQL as given; every
		// caller in this class passes literals.
		if (!columnExists(sqLiteDatabase, tableName, columnName)) {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type;
			sqLiteDatabase.execSQL(sql);
		}
	}

	/**
	 * 
	 * @param db
	 * @param tableName
	 * @return
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		// Returns false for a null name or a null or closed database; otherwise counts
		// sqlite_master rows of type table with exactly that name, bound as parameters so no
		// quoting is needed.
		if (tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		Cursor cursor = db
				.rawQuery(
						"SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
						new String[] { "table", tableName });
		if (!cursor.moveToFirst()) {
			return false;
		}
		int count = cursor.getInt(0);
		cursor.close();
		return (count > 0);
	}

	/**
	 * 
	 * @param sqLiteDatabase
	 * @param tableName
	 * @param columName
	 * @return
	 */
	private boolean columnExists(SQLiteDatabase sqLiteDatabase,
			String tableName, String columName) {
		// A LIMIT 0 query returns no rows but its cursor still carries the column names, so
		// getColumnIndex gives -1 exactly when the column is absent. A missing table makes
		// rawQuery throw; the catch logs it and the method returns false.
		boolean exists = false;
		try {
			//use cursor to compare column name 
			Cursor columnNameCursor = sqLiteDatabase.rawQuery(
					"SELECT * FROM " + tableName + " LIMIT 0", null);
			int columnIndex = columnNameCursor.getColumnIndex(columName);
			columnNameCursor.close();
			if (columnIndex != -1) {
				exists = true;
			}
		} catch (Exception e) {
			AppLog.info("DBHandler - e", "olumn exists an error occurred: "
					+ e.getMessage());
		}

		return exists;
	}

  /**
   * 
   * @param kvp
   * @return
   */
  public String getTemplateVersion(int kvp) {
    // Returns "" when there is no row or the query throws SQLException; with several rows for one
    // id_kvp the last row read wins. version is an integer column read back as a string.
    String v = "";
    database = this.getReadableDatabase(); // Read Data
    String strSQL = "SELECT version FROM templateVersions WHERE id_kvp=" + kvp;
    try {
      Cursor cursor = database.rawQuery(strSQL, null);
      if (cursor.moveToFirst()) {
        do {
          v = cursor.getString(cursor.getColumnIndex("version"));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in getTemplateVersion");
    }
    return v;
  }
  
  /**
   * 
   * @param kvp
   * @param v
   */
  public void setTemplateVersion(int kvp, String v) {
    // Counts the rows for kvp, then inserts or updates; the UPDATE changes every row with that
    // id_kvp. Values are bound as strings, so a null v is stored as the text null, because
    // String.valueOf(Object) turns null into "null".
    database = this.getWritableDatabase();
    String strSQL = "SELECT * FROM templateVersions WHERE id_kvp=" + kvp;
    Cursor cursor = database.rawQuery(strSQL, null);
    String sql = "";
    Object[] args;
    if (cursor.getCount() < 1) { // Insert

      sql = "INSERT INTO templateVersions(id_kvp, version) VALUES (?, ?)";
      args = new Object[] { String.valueOf(kvp), String.valueOf(v) };
    }
    else { // Update
      sql = "UPDATE templateVersions SET version = ? WHERE id_kvp = ?";
      args = new Object[] { String.valueOf(v), String.valueOf(kvp) };
    }
    try {
      database.execSQL(sql, args);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in setTemplateVersion");
    }
    cursor.close();
  }

  /**
   * getConfigItem
   * 
   * @param name
   * @return
   */
  public String getConfigItem(String name) {
    // Returns "" when no row has this name; with duplicate names the last row read wins. A null
    // name is bound as the text null through String.valueOf.
    String value = "";
    database = this.getReadableDatabase(); // Read Data
    String strSQL = "SELECT * FROM config WHERE name=?";
    Cursor cursor = database.rawQuery(strSQL, new String[] { String.valueOf(name) });
    if (cursor.moveToFirst()) {
      do {
        value = cursor.getString(cursor.getColumnIndex("value"));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return value;
  }

  /**
   * setConfigItem
   * 
   * @param name
   * @param value
   */
  public void setConfigItem(String name, String value) {
    // Same insert-or-update as setTemplateVersion, keyed on name; the UPDATE changes every row
    // with that name, so duplicates stay equal. A failing write is only logged.
    database = this.getWritableDatabase(); // Write Data
    String strSQL = "SELECT * FROM config WHERE name=?";
    Cursor cursor = database.rawQuery(strSQL, new String[] { String.valueOf(name) });
    String sql = "";
    Object[] args;
    if (cursor.getCount() < 1) { // Insert configuration item

      sql = "INSERT INTO config(name, value) VALUES (?, ?)";
      args = new Object[] { String.valueOf(name), String.valueOf(value) };
    }
    else { // Update configuration item

      sql = "UPDATE config SET value = ? WHERE name = ?";
      args = new Object[] { String.valueOf(value), String.valueOf(name) };
    }
    try {
      database.execSQL(sql, args);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in setConfigItem");
    }
    cursor.close();
  }
  
  /**
   * countTarife
   * 
   * @return
   */
  public int countTarife() {
    // Counts tarife rows whose xml_data is not the empty string; rows with NULL xml_data are left
    // out too, because NULL != '' is not true in SQL. updateTarife and clearTarifData empty
    // xml_data, so those rows do not count until storeTarif fills them again.
    database = this.getReadableDatabase();
    Cursor c = database.query("tarife", new String[] { "id_kvp" }, "xml_data!=?", new String[] { "" }, null, null, null);
    int count = c.getCount();
    c.close();
    return count;
  }

  /**
   * getTarif
   * 
   * @param kvp
   * @return
   */
  public KvpRecord getTarif(int kvp) {
    // Returns null when no row has this id_kvp; as the primary key it matches at most one row.
    KvpRecord tarif = null;
    database = this.getReadableDatabase(); // Read Data
    String strSQL = "SELECT * FROM tarife WHERE id_kvp = " + kvp;
    Cursor cursor = database.rawQuery(strSQL, null);
    if (cursor.moveToFirst()) {
      tarif = new KvpRecord(cursor);
    }
    cursor.close();
    return tarif;
  }

  /**
   * createWortlistTable
   * 
   * @param tableName
   */
  public void createWortlistTable(String tableName) {
    database = this.getWritableDatabase(); // Write Data
    // Names come from getWortlist and findWortlistEntry as kvp followed by a list name, so they
    // begin with digits and need quoting. name is UNIQUE, which makes the database itself reject
    // duplicate entries.
    String strSQL = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tableName) + " " + "(id INTEGER PRIMARY KEY AUTOINCREMENT, " + "name varchar(100) UNIQUE)";
    database.execSQL(strSQL);
  }

  private static String quoteIdentifier(String name) {
    // Wraps the name in double quotes and doubles any inner quote: 12abc becomes "12abc" and a"b
    // becomes "a""b". A null name becomes "null" through String.valueOf.
    return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
  }

  /**
   * getBerechtigung
   * 
   * @param id
   * @return
   */
  public Ticket2 getBerechtigung(String id) {
    // Looks the ticket up by ticketId, not by the integer id; returns null when nothing matches
    // and the first row when several do.
    Ticket2 berechtigung = null;
    database = this.getReadableDatabase();
    String strSQL = "SELECT * FROM berechtigung WHERE ticketId = ?";
    Cursor cursor = database.rawQuery(strSQL, new String[] { String.valueOf(id) });
    if (cursor.moveToFirst()) {
      berechtigung = new Ticket2(cursor);
    }
    cursor.close();
    return berechtigung;
  }

  /**
   * resetDatabase
   */
  public void resetDatabase() {
    // Deletes the file, then creates and closes an empty one. That file has no schema version, so
    // the next helper that opens it runs onCreate. With instance and appContext cleared, the next
    // getInstance call must pass a context to build a new helper.
    appContext.deleteDatabase(DATABASE_NAME);
    // Access the database for the first time by opening or creating it
    final SQLiteDatabase database = appContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    database.close();

    // drop the singleton instance
    instance = null;
    
    appContext =null;
  }

  /**
   * storeTarif
   * 
   * @param kvp
   * @param data
   */
  public void storeTarif(int kvp, String data) {
    // Only kvp and data come from the caller; name and ver are taken from the KvpConfig2
    // singleton. data is inlined through sqlEscapeString, which wraps it in single quotes and
    // doubles any inside. A row is inserted when none has this id_kvp, otherwise updated.
    database = this.getWritableDatabase();
    KvpConfig2 kvpconfig = KvpConfig2.getInstance(appContext);
    String strSQL = "SELECT id_kvp FROM tarife WHERE id_kvp = " + kvp;
    Cursor cursor = database.rawQuery(strSQL, null);
    String sql = "";
    if (cursor.getCount() < 1) { // Insert new information
      sql = "INSERT INTO tarife(id_kvp, name, ver, xml_data)" + " VALUES (" + kvp + ", ?, ?, " + DatabaseUtils.sqlEscapeString(data) + ")";
    }
    else { // Update information
      sql = "UPDATE tarife SET" + " name = ?, " + "ver = ?, " + "xml_data = " + DatabaseUtils.sqlEscapeString(data) + " WHERE id_kvp = " + kvp;
    }
    Object[] args = new Object[] { String.valueOf(kvpconfig.getKvpName()), String.valueOf(kvpconfig.getKvpVersion()) };
    try {
      database.execSQL(sql, args);
    }
    catch (SQLException e) {
      // Failures are logged at info level and swallowed; the finally closes the cursor on both
      // paths.
      AppLog.info("DBHandler", "SQLException in storeTarif: ", e);
    }
    finally {
      cursor.close();
    }
  }
  
  /**
   * deleteTarif
   * 
   * @param kvp
   * @param deleteFavoritOfThisKvp
   */
  @SuppressLint("DefaultLocale")
	public void deleteTarif(int kvp, boolean deleteFavoritOfThisKvp) {
    // Order matters: docs rows are read to build file names before the DELETE FROM docs near the
    // end removes them. The tarife row itself stays with an empty xml_data, so getTarif still
    // finds it but countTarife no longer counts it.
    database = this.getWritableDatabase();
    clearTarifData("tarife", kvp);
    // first step we get all tables which name starts with the KVP number
    String strSQL = "SELECT name FROM sqlite_master WHERE type='table' AND name like '" + kvp + "%' AND name NOT GLOB ?";
    try {
      Cursor cursor = database.rawQuery(strSQL, new String[] { kvp + "[0-9]*" });
      if (cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          try {
            // each table beginning with the KVP number can be deleted
            String sqlDel = "DROP TABLE IF EXISTS " + quoteIdentifier(cursor.getString(cursor.getColumnIndex("name")));
            database.execSQL(sqlDel);
          }
          catch (SQLException e) {
            AppLog.info("DBHandler", "SQLException in deleteTarifData (2). ",e);
          }
        }
      }
      cursor.close();
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deleteTarif");
    }

    // delete all document files of the KVP
    strSQL = "SELECT * FROM docs WHERE kvp = " + kvp;
    try {
      Cursor cursor = database.rawQuery(strSQL, null);
      if (cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          Document document = new Document(cursor);
          FileUtil.deleteFile(FragmentFactory.getAppContext(), document.buildFileName());
        }
      }
      cursor.close();
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deleteDocuments");
    } catch (Exception e) {
    }
    // delete all templates
	String templateName = "template_" + GlobalSettings.zeroPadInt(kvp, 5) + "_";
    // Removes every file whose name starts with this prefix; the number comes from
    // GlobalSettings.zeroPadInt(kvp, 5), the same form used for the logo file name below.
    FileUtil.deleteFilesWithPrefix(FragmentFactory.getAppContext(), templateName);
    // delete logo
    String logoName = "logo_" + GlobalSettings.zeroPadInt(kvp, 5) + ".png";
    FileUtil.deleteFile(FragmentFactory.getAppContext(), logoName);

    // delete other related data
    ArrayList<String> sqlList = new ArrayList<String>();
    String sql = "DELETE FROM auskunftanfrage WHERE id_kvp = " + kvp;
    sqlList.add(sql);
    sql = "DELETE FROM docs WHERE kvp = " + kvp;
    sqlList.add(sql);
    // auskunftanfrage and docs rows always go; favourites only when the caller asks.
    if (deleteFavoritOfThisKvp) {
      sql = "DELETE FROM favoriten WHERE id_kvp = " + kvp;
      sqlList.add(sql);
    }
    // Each statement runs on its own, so a failing one is logged and the others still run.
    for (String s : sqlList) {
      try {
        database.execSQL(s);
      }
      catch (SQLException e) {
        AppLog.error("DBHandler", "SQLException when executing '" + s + "' in deleteTarifData");
      }
    }
  }
  
  /**
   * clearTarifData
   * 
   * @param table
   * @param kvp
   */
  private void clearTarifData(String table, int kvp) {
    // Uses the database field as the caller left it; deleteTarif sets it just before. Only
    // xml_data is emptied, so name, ver, reg_url and lists remain.
    String sql = "UPDATE " + table + " SET xml_data=\"\" WHERE id_kvp = " + kvp;
    try {
      database.execSQL(sql);
    }
    catch (SQLException e) {
      AppLog.info("DBHandler", "SQLException in deleteTarifData (table=" + table + "). ",e);
    }
  }

  /**
   * getAllTarife
   * 
   * @return
   */
  public Vector getAllTarife() {
    // Each row becomes a KvpRecord wrapped in the util Ticket2, not the dbobj Ticket2 used for
    // berechtigung; the Vector is sized by the row count.
    database = this.getReadableDatabase();
    String strSQL = "SELECT * FROM tarife ORDER BY name";
    Cursor cursor = database.rawQuery(strSQL, null);
    // Ordered by name. A row that cannot be turned into a Ticket2 is logged and skipped, so the
    // result can be shorter than the row count.
    Vector vResult = new Vector(cursor.getCount());
    if (cursor.moveToFirst()) {
      do {
        try {
          KvpRecord p = new KvpRecord(cursor);
          de.norlalin.htd.android.lib.util.Ticket2 t = new de.norlalin.htd.android.lib.util.Ticket2(p);
          vResult.add(t);
        }
        catch (Exception e) {
          AppLog.error("DBHandler", e.getMessage());
        }
      } while (cursor.move(1)); // Loop till the last row.
    }
    cursor.close();
    return vResult;
  }
  
  /**
   * storeWortlistEntry
   */
  public void storeWortlistEntry(String tableName, String sEntry) {
    // The table check runs on the readable handle and creates the table if needed; the handle is
    // then taken again as writable for the lookup, which matches name exactly.
    database = this.getReadableDatabase(); // Read Data
    boolean createTable = !tableExists(database, tableName);
    if (createTable) {
      createWortlistTable(tableName);
    }
    database = this.getWritableDatabase(); // Write Data
    String strSQL = "SELECT * FROM " + quoteIdentifier(tableName) + " WHERE name = ?";
    Cursor cursor = database.rawQuery(strSQL, new String[] { String.valueOf(sEntry) });
    String sql = "";
    // A row is inserted only when no row has this name yet.
    if (cursor.getCount() < 1) { // Insert entry

      sql = "INSERT INTO  " + quoteIdentifier(tableName) + " (name) VALUES (?)";
    }
    else { // entry already exists

      sql = strSQL;
    }
    try {
      database.execSQL(sql, new Object[] { String.valueOf(sEntry) });
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in storeWortlistEntry");
    }
    cursor.close();
  }

  /**
   * storeWortlistEntries
   */
  public void storeWortlistEntries(String tableName, Vector vEntries) {
    database = this.getWritableDatabase();
    // vEntries must hold Strings; any other element makes the cast below throw ClassCastException,
    // which is not caught here. An empty vector commits an empty transaction.
    Iterator i = vEntries.iterator();

    // All inserts share one transaction. The table must already exist. Duplicates hit the UNIQUE
    // constraint; each failure is logged and skipped, and all other entries are committed.
    database.beginTransaction();

    String sql = "";
    while (i.hasNext()) {
      String s = (String)i.next();

      sql = "INSERT INTO  " + quoteIdentifier(tableName) + " (name) VALUES (?)";
      try {
        database.execSQL(sql, new Object[] { String.valueOf(s) });
      }
      catch (SQLException e) {
        AppLog.error("DBHandler", "SQLException in storeWortlistEntry");
      }
    }
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * getWortlist
   * 
   * @param kvp
   * @param lst
   * @return
   */
  public List getWortlist(int kvp, String lst) {
    // The table name is kvp followed by lst, so 12 and abc give 12abc, the pattern deleteTarif
    // drops. Returns null when that table does not exist and an empty Vector when it exists
    // without rows, so callers can tell the two apart.
    Vector vRet = null;
    database = this.getReadableDatabase(); // Read Data
    String tableName = kvp + lst;
    if (tableExists(database, tableName)) {
      vRet = new Vector();
      String strSQL = "SELECT * FROM  " + quoteIdentifier(tableName);
      Cursor cursor = database.rawQuery(strSQL, null);
      if (cursor.moveToFirst()) {
        do {
          String sEntry = cursor.getString(cursor.getColumnIndex("name"));
          vRet.add(sEntry);
        } while (cursor.moveToNext()); // Loop till the last
      }
      cursor.close();
    }
    return vRet;
  }

  /**
   * findWortlistEntry
   * 
   * @param kvp
   * @param lst
   * @param searchFor
   * @return
   */
  public String findWortlistEntry(int kvp, String lst, String searchFor) {
    // Both sides go through UPPER, so the match ignores letter case and the result is the spelling
    // stored in the table. Returns "" when the table or the entry is missing, and the first match
    // when several exist.
    String sEntry = "";
    database = this.getReadableDatabase(); // Read Data
    String tableName = kvp + lst;
    if (tableExists(database, tableName)) {
      String strSQL = "SELECT * FROM  " + quoteIdentifier(tableName) + " WHERE UPPER(name) = UPPER(?)";
      Cursor cursor = database.rawQuery(strSQL, new String[] { String.valueOf(searchFor) });
      if (cursor.moveToFirst()) {
        sEntry = cursor.getString(cursor.getColumnIndex("name"));
      }
      cursor.close();
    }
    return sEntry;
  }

  /**
   * storeBerechtigung
   * 
   * @param b
   */
  public boolean storeBerechtigung(Ticket2 b) {
    // Insert or update keyed on ticketId; returns false only when the write throws SQLException.
    // Most fields pass through String.valueOf, so a null field is stored as the text null, while
    // kvp and pv ids are bound as returned.
    boolean fSuccess = true;
    AppLog.debug("DBHandler", "Store Berechtigung: " + b.toString());
    database = this.getWritableDatabase(); // Write Data
    String strSQL = "SELECT ticketId FROM berechtigung WHERE ticketId = ?";
    Cursor cursor = database.rawQuery(strSQL, new String[] { String.valueOf(b.getTicketId()) });
    String sql = "";
    Object[] args;
    if (!cursor.moveToFirst()) {
      // Neuer Eintrag
      sql = "INSERT INTO berechtigung(id_kvp, id_pv, ticketId, sicherheitsMerkmal, beschreibung, preis, barcode, gueltigBeginn, gueltigEnde, stornoEnde, favorit, tarifinfo, logo, credentials01, credentials02, credentials03, kontrolGrafik, external, status, user, komfort, quality, area, time, ident, fromValue, fromHstId, needFromTo, fromHst, kontrollmedium, startZoneId, zielZoneId, secureImage, nutzerName, nutzerBirthday, nutzerMedia, kaufZeitpunkt)"
          + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
      // Values must follow the column list position by position; adding a column means adding it
      // to the list, a ? and an arg at the same place.
      args = new Object[] { b.getKvpId(), b.getPvId(), b.getTicketId(), String.valueOf(b.getSicherheitsMerkmal()), String.valueOf(b.getBeschreibung()), String.valueOf(b.getPreis()),
          String.valueOf(b.getBarcode()), String.valueOf(b.getGueltigBeginn()), String.valueOf(b.getGueltigEnde()), String.valueOf(b.getStornoEnde()), String.valueOf(b.getFavorit()),
          String.valueOf(b.getTarifInfo()), String.valueOf(b.getLogo()), String.valueOf(b.getCredentials01()), String.valueOf(b.getCredentials02()), String.valueOf(b.getCredentials03()),
          String.valueOf(b.getKontrolGrafik()), String.valueOf(b.getExternal()), String.valueOf(b.getStatus()), String.valueOf(b.getUser()), String.valueOf(b.getKomfort()),
          String.valueOf(b.getQuality()), String.valueOf(b.getArea()), String.valueOf(b.getTime()), String.valueOf(b.getIdent()), String.valueOf(b.getFromValue()),
          String.valueOf(b.getFromHstId()), String.valueOf(b.getNeedFromTo()), String.valueOf(b.getFromHst()), String.valueOf(b.getKontrollmedium()), String.valueOf(b.getStartZoneId()),
          String.valueOf(b.getZielZoneId()), String.valueOf(b.getSecureImage()), String.valueOf(b.getNutzerName()), String.valueOf(b.getNutzerBirthday()), String.valueOf(b.getNutzerMedia()), String.valueOf(b.getKaufZeitpunkt()) };
    }
    else {
      // Existierender Eintrag
      sql = " UPDATE berechtigung" + " SET id_kvp = ?, " + "id_pv = ?, " + "sicherheitsMerkmal = ?, " + "preis = ?, " + "beschreibung = ?, " + "barcode = ?, " + "gueltigBeginn = ?, "
          + "gueltigEnde = ?, " + "stornoEnde = ?, " + "favorit = ?, " + "tarifinfo = ?, " + "logo = ?, " + "credentials01 = ?, " + "credentials02 = ?, "
          + "credentials03 = ?, " + "kontrolGrafik = ?, " + "external = ?, " + "status = ?, " + "user = ?, " + "komfort = ?, " + "quality = ?, " + "area = ?, " + "time = ?, "
          + "ident = ?, " + "fromValue = ?, " + "fromHstId = ?, " + "needFromTo = ?, " + "fromHst = ?, " + "kontrollmedium = ?, " + "startZoneId = ?, " 
          + "zielZoneId = ?, " + "secureImage = ?, "
          + "nutzerName = ?, " 
          + "nutzerBirthday = ?, " 
          + "nutzerMedia = ?, " 
          + "kaufZeitpunkt = ?" + " WHERE ticketId = ?";
      // The UPDATE names preis before beschreibung, unlike the INSERT, and args follow that order;
      // ticketId comes last because it fills the WHERE and is not among the SET columns.
      args = new Object[] { b.getKvpId(), b.getPvId(), String.valueOf(b.getSicherheitsMerkmal()), String.valueOf(b.getPreis()), String.valueOf(b.getBeschreibung()), String.valueOf(b.getBarcode()), String.valueOf(b.getGueltigBeginn()),
          String.valueOf(b.getGueltigEnde()), String.valueOf(b.getStornoEnde()), String.valueOf(b.getFavorit()), String.valueOf(b.getTarifInfo()), String.valueOf(b.getLogo()), String.valueOf(b.getCredentials01()), String.valueOf(b.getCredentials02()),
          String.valueOf(b.getCredentials03()), String.valueOf(b.getKontrolGrafik()), String.valueOf(b.getExternal()), String.valueOf(b.getStatus()), String.valueOf(b.getUser()), String.valueOf(b.getKomfort()), String.valueOf(b.getQuality()), String.valueOf(b.getArea()), String.valueOf(b.getTime()),
          String.valueOf(b.getIdent()), String.valueOf(b.getFromValue()), String.valueOf(b.getFromHstId()), String.valueOf(b.getNeedFromTo()), String.valueOf(b.getFromHst()), String.valueOf(b.getKontrollmedium()), String.valueOf(b.getStartZoneId()),
          String.valueOf(b.getZielZoneId()), String.valueOf(b.getSecureImage()),
          String.valueOf(b.getNutzerName()),
          String.valueOf(b.getNutzerBirthday()),
          String.valueOf(b.getNutzerMedia()),
          String.valueOf(b.getKaufZeitpunkt()), String.valueOf(b.getTicketId()) };
    }
    try {
      database.execSQL(sql, args);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in storeBerechtigung");
      fSuccess = false;
    }
    cursor.close();
    return fSuccess;
  }

  /**
   * compareBerechtigungen
   * 
   * @return
   */
  public boolean compareBerechtigungen(Map berechtigungen) {
    // True only when no stored ticket is blocked and the stored tickets and the map hold the same
    // ticketIds with equal status. Example: stored {A: 1, B: 2} with map {A: 1, B: 2} gives true;
    // map {A: 1} fails on size; map {A: 1, B: 3} fails on status. Any exception also gives false.
    Map bFromDb = new HashMap();
    database = this.getReadableDatabase(); // Read Data
    try {
      String strSQL = "SELECT * FROM berechtigung";
      Cursor cursor = database.rawQuery(strSQL, null);
      while (cursor.moveToNext()) {
        Ticket2 b = new Ticket2(cursor);
        if (b.isBlocked()) {
          return false;
        }
        // Duplicate ticketIds in the table collapse into one key holding the last row's status.
        bFromDb.put(b.getTicketId(), b.getStatus());
      }
      cursor.close();
      if (bFromDb.size() != berechtigungen.size()) {
        return false;
      }
      Iterator it = bFromDb.keySet().iterator();
      while (it.hasNext()) {
        String id = (String)it.next();
        if (!berechtigungen.containsKey(id)) {
          return false;
        }
        // Status is compared with String.equals, so a map value that is not a String never
        // matches.
        if (!((String)bFromDb.get(id)).equals(berechtigungen.get(id))) {
          return false;
        }
      }
    }
    catch (Exception e) {
      AppLog.error("DBHandler", "Exception caught!");
      return false;
    }
    return true;
  }

  /**
   * deleteAllBerechtigungen
   * 
   */
  public void deleteAllBerechtigungen() {
    database = this.getWritableDatabase();
    String sql = "DELETE FROM berechtigung";
    try {
      database.execSQL(sql);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deleteBerechtigung");
    }
  }

  /**
   * getBerechtigungenWithBarcode
   * 
   * @return
   */
  public Collection<Ticket2> getBerechtigungenWithBarcode() {
    // Two passes: tickets with a non-empty barcode first, then those with an empty one, each
    // sorted by kaufZeitpunkt descending as text. A row whose barcode is NULL fails both filters
    // and is left out.
    Collection col = new Vector();
    database = this.getReadableDatabase();
    String strSQL = "SELECT * FROM berechtigung WHERE barcode != \"\" ORDER BY kaufZeitpunkt DESC";
    Cursor cursor = database.rawQuery(strSQL, null);
    while (cursor.moveToNext()) {
      Ticket2 b = new Ticket2(cursor);
      col.add(b);
    }
    cursor.close();
    strSQL = "SELECT * FROM berechtigung WHERE barcode LIKE \"\" ORDER BY kaufZeitpunkt DESC";
    cursor = database.rawQuery(strSQL, null);
    while (cursor.moveToNext()) {
      Ticket2 b = new Ticket2(cursor);
      col.add(b);
    }
    cursor.close();
    return col;
  }

  /**
   * getUniqueBerechtigungen
   * 
   * @return
   */
  public Collection getUniqueBerechtigungen() {
    Collection col = new Vector();
    database = this.getReadableDatabase();
    // Only descriptions containing #21 with #22 somewhere after it are read.
    String strSQL = "SELECT * FROM berechtigung WHERE beschreibung LIKE \"%#21%#22%\" ORDER BY kaufZeitpunkt DESC";
    Cursor cursor = database.rawQuery(strSQL, null);
    // Rows arrive with the latest kaufZeitpunkt first, and a row is kept only when no kept row
    // isSameGroup with it, so each group keeps its first row in that order. The inner scan makes
    // the work grow with the square of the matching rows.
    while (cursor.moveToNext()) {
      Ticket2 b = new Ticket2(cursor);
      boolean newUnique = true;
      Iterator i = col.iterator();
      while (i.hasNext()) {
        Ticket2 b1 = (Ticket2)i.next();
        if (b1.isSameGroup(b)) {
          newUnique = false;
        }
      }
      if (newUnique)
        col.add(b);
    }
    cursor.close();
    return col;
  }

  /**
   * hasFavorit
   * 
   * @return
   */
  public boolean hasFavorit(KvpInfo fav) {
    // True when findFavoritId finds a row; the matching rule is described there.
    int iPos = findFavoritId(fav);
    return iPos != -1;
  }
  
  /**
   * findFavorit
   * 
   * @return id of the favorite or -1
   */
  public int findFavoritId(KvpInfo fav) {
    // The switch picks the match rule. A known id, not -1, maps to 0, which has no case, so the
    // lookup by id stays. With id -1, type 1 matches label, kvp, type and xml_data; types 2 and 4
    // match label, kvp and type. Any other type keeps the lookup for id -1, which finds a row only
    // if one was stored with that id.
    int iPos = -1;
    database = this.getWritableDatabase(); // Write Data

    String strSQL = "SELECT id FROM favoriten WHERE id = " + fav.getId();
    String[] args = null;
    
    switch (fav.getId() !=  -1 ? 0 : fav.getType()) {
    case 1: // tarif specific
      // find the favorite by name, ticket id data type and xml data
      strSQL = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + fav.getKvpId() + " AND typ = " + fav.getType() + " AND xml_data = ?";
      args = new String[] { String.valueOf(fav.getLabel()), String.valueOf(fav.getXmlData()) };
      break;
    case 2:
    case 4:
      // find the favorite by name id_kvp and type
       strSQL = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + fav.getKvpId() + " AND typ = " + fav.getType();
       args = new String[] { String.valueOf(fav.getLabel()) };
      break;
    }
    Cursor cursor = database.rawQuery(strSQL, args);
    if (cursor.moveToFirst()) {
      iPos = cursor.getInt(cursor.getColumnIndex("id"));
    }
    cursor.close();
    return iPos;
  }


  /**
   * storeFavorit
   * 
   * @return true if a new favorite was inserted
   */
  public boolean storeFavorit(KvpInfo fav) {
    // Finds the row with the same rule as findFavoritId, then either inserts through
    // fav.buildInsertSql or rewrites every data column of the found row with escaped literals.
    // Returns true only for an insert that did not throw.
    boolean fSuccess = true;
    database = this.getWritableDatabase(); // Write Data

    String strSQL = "SELECT id FROM favoriten WHERE id = " + fav.getId();
    String[] args = null;
    
    switch (fav.getId() !=  -1 ? 0 : fav.getType()) {
    case 1: // tarif specific
      // find the favorite by name, ticket id data type and xml data
      strSQL = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + fav.getKvpId() + " AND typ = " + fav.getType() + " AND xml_data = ?";
      args = new String[] { String.valueOf(fav.getLabel()), String.valueOf(fav.getXmlData()) };
      break;
    case 2:
    case 4:
      // find the favorite by name id_kvp and type
       strSQL = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + fav.getKvpId() + " AND typ = " + fav.getType();
       args = new String[] { String.valueOf(fav.getLabel()) };
      break;
    }
    Cursor cursor = database.rawQuery(strSQL, args);
    String sql = "";
    if (!cursor.moveToFirst()) { // new Entry
      sql = fav.buildInsertSql("favoriten");
    }
    else { // update
      // nur Daten aktualisieren
      sql = "UPDATE favoriten SET" + " xml_data = " + DatabaseUtils.sqlEscapeString(fav.getXmlData()) + ", " + " beschreibung = " + DatabaseUtils.sqlEscapeString(fav.getDescription()) + ", " + " ver = " + DatabaseUtils.sqlEscapeString(fav.getVersion()) + ", "+ " id_kvp = " + fav.getKvpId() + ", " + " typ = " + fav.getType() + ", "
          + " disp_name = "+ DatabaseUtils.sqlEscapeString(fav.getLabel()) + " WHERE id = " + cursor.getInt(cursor.getColumnIndex("id"));
      // false here marks an update, not an error.
      fSuccess = false;
    }
    try {
      database.execSQL(sql);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in storeFavorit");
      fSuccess = false;
    }
    cursor.close();
    return fSuccess;
  }

  /**
   * getStyling
   * 
   * @param kvp
   * @return
   */
  public ServiceConfig getStyling(int kvp) {
    // ServiceConfig builds the SELECT and reads the cursor. Any failure, such as a missing style
    // table, rebuilds an empty style table and returns a fresh ServiceConfig, which drops the
    // stored styling of every KVP.
    Cursor cursor = null;
    ServiceConfig styling = new ServiceConfig();
    database = this.getWritableDatabase(); // Write Data

    String sql = styling.getSelectSql(kvp);
    try {
      cursor = database.rawQuery(sql, null);
      styling.readCursor(cursor);
    }
    catch (Exception e) {
      // recreate the style table
      if (tableExists(database, "style")) {
        database.execSQL("DROP TABLE IF EXISTS style");
      }

      String createTable = "CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))";
      database.execSQL(createTable);
      styling = new ServiceConfig();
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return styling;
  }

  /**
   * saveStyling
   * 
   * @param styling
   */
  public void saveStyling(int kvp, ServiceConfig styling) {
    // First clears this kvp's rows, or creates the table if missing; if that delete throws, the
    // table is dropped and rebuilt empty, losing other KVPs' rows as well. Failures in the inserts
    // below are not caught and reach the caller.
    AppLog.debug("DBHandler", "saveStylingInfo (" + kvp + ") - start");
    database = this.getWritableDatabase(); // Write Data
    try {
      if (tableExists(database, "style")) {
        database.execSQL(styling.getDeleteSql(kvp));
      }
      else {
        String createTable = "CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))";
        database.execSQL(createTable);
      }
    }
    catch (SQLException e) {
      database.execSQL("DROP TABLE IF EXISTS style");
      String createTable = "CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))";
      database.execSQL(createTable);
    }
    HashMap map = styling.getInsertStatements(kvp);
    // getInsertStatements must return a map whose first key is the SQL template and whose value is
    // a Vector of String pairs; an empty map makes next() throw NoSuchElementException. Example:
    // kvp 7 and pair {a, b} replace ##kvp##, ##name## and ##value## with 7, a and b, pasted into
    // the SQL text as they are.
    String template = (String)map.keySet().iterator().next();
    Vector v = (Vector)map.get(template);
    for (int i = 0; i < v.size(); i++) {
      String[] nv = (String[])v.get(i);
      String sql = template.replace("##kvp##", "" + kvp).replace("##name##", nv[0]).replace("##value##", nv[1]);
      AppLog.debug("DBHandler", "saveStylingInfo (" + kvp + "): " + sql);
      database.execSQL(sql);
    }
    AppLog.debug("DBHandler", "saveStylingInfo (" + kvp + ") - finished");
  }

  /**
   * getAllFavoriten
   * 
   * @return
   */
  public Collection getAllFavoriten() {

    // No ORDER BY, so the order is whatever SQLite returns; moveFavoritUp and moveFavoritDown scan
    // this collection.
    Collection col = new Vector();
    database = this.getReadableDatabase();

    String strSQL = "SELECT * FROM favoriten";
    Cursor cursor = database.rawQuery(strSQL, null);
    while (cursor.moveToNext()) {
      KvpInfo b = new KvpInfo(cursor);
      col.add(b);
    }
    cursor.close();
    return col;
  }

  /**
   * getFavorit
   * 
   * @param n
   * @return
   */
  public KvpInfo getFavorit(int n) {
    // Returns null when no row has this id.
    KvpInfo favorit = null;
    database = this.getReadableDatabase();
    String strSQL = "SELECT * FROM favoriten WHERE id = " + n;
    Cursor cursor = database.rawQuery(strSQL, null);
    if (cursor.moveToFirst()) {
      favorit = new KvpInfo(cursor);
    }
    cursor.close();
    return favorit;
  }

  /**
   * insertMitteilung
   * 
   * @param m
   */
  public void insertMitteilung(Message m) {
    database = this.getWritableDatabase(); // Write Data
    // New messages start with gelesen 0, which getMitteilungen(true) selects; mdate is stored as
    // epoch milliseconds from getTimestamp, and name and description are inlined through
    // sqlEscapeString.
    String sql = "INSERT INTO mitteilung(title, msg, mdate, gelesen) VALUES (" + DatabaseUtils.sqlEscapeString(m.getName()) + "," + DatabaseUtils.sqlEscapeString(m.getDescription()) + "," + m.getTimestamp().getTime() + ", 0)";
    try
    {
      database.execSQL(sql);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in insertMitteilung");
    }
  }

  /**
   * updateMitteilung
   * 
   */
  public boolean updateMitteilung(Message m) {
    boolean fSuccess = true;
    database = this.getWritableDatabase();
    // Only gelesen changes: 1 when m.isEnabled() is true, else 0, on the row found by getSerial.
    // An id with no row still returns true, because an UPDATE that matches nothing does not throw.
    String sql = "UPDATE mitteilung SET gelesen = " + (m.isEnabled() ? 1 : 0) + " WHERE " + "id" + " = " + m.getSerial();
    try {
      database.execSQL(sql);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in updateMitteilung");
      fSuccess = false;
    }
    return fSuccess;
  }

  /**
   * deleteMitteilung
   * 
   */
  public boolean deleteMitteilung(Message m) {
    boolean fSuccess = true;
    database = this.getWritableDatabase();
    // As with updateMitteilung, an id that matches no row still gives true.
    String sql = "DELETE FROM mitteilung WHERE id=" + m.getSerial();
    try {
      database.execSQL(sql);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deleteMitteilung");
      fSuccess = false;
    }
    return fSuccess;
  }

  /**
   * deleteFavorit
   * 
   */
  public void deleteFavorit(KvpInfo fav) {
    // The boolean from deleteFavoritById is dropped.
    deleteFavoritById(fav.getId());
  }

  /**
   * deleteFavoritById
   * 
   * @param id
   * @return
   */
  public boolean deleteFavoritById(int id) {
    boolean fSuccess = false;
    database = this.getWritableDatabase(); // Write Data

    String sql = "DELETE FROM favoriten WHERE id=" + id;
    try
    {
      database.execSQL(sql);
      // Set only after execSQL returns, so a DELETE that matches no row still gives true.
      fSuccess = true;
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deleteFavorit");
    }
    return fSuccess;
  }

  /**
   * deleteFavoritenForKvp
   * 
   * @param id
   */
  public void deleteFavoritenForKvp(int id) {
    database = this.getWritableDatabase(); // Write Data

    // Removes every favourite of one KVP, the same statement deleteTarif runs when asked to.
    String sql = "DELETE FROM favoriten WHERE id_kvp = " + id;
    try {
      database.execSQL(sql);
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deleteFavorits");
    }
  }

  /**
   * getAllMitteilungen
   * 
   * @return
   */
  public Collection getAllMitteilungen() {
    return getMitteilungen(false);
  }

  /**
   * getMitteilungen
   * 
   * @return
   */
  public Collection getMitteilungen(boolean nur_neue) {
    // With nur_neue only rows with gelesen 0 are returned; in both cases the latest mdate comes
    // first.
    Collection col = new Vector();
    database = this.getReadableDatabase();
    String strSQL = "SELECT * FROM mitteilung";
    if (nur_neue) {
      strSQL += " WHERE gelesen =0";
    }
    strSQL += " ORDER BY mdate DESC";
    Cursor cursor = database.rawQuery(strSQL, null);
    while (cursor.moveToNext()) {
      Message m = new Message(cursor);
      col.add(m);
    }
    cursor.close();
    return col;
  }

  /**
   * storePoint
   * 
   */
  public void storePoint(Place2 point) {
    database = this.getWritableDatabase(); // Write Data
    // A point is stored once per combination of ort, point, id_pv, ptyp and usage; an existing
    // match is left as it is, including its dtime. getOrt and getStreet are called with toString,
    // so both must be non-null.
    String strSQL = "SELECT id FROM points WHERE ort = ? AND " + "point = ? AND " + "id_pv = " + point.getPvNumber() + " AND " + "ptyp = ? AND " + "usage = " + point.getUsage();
    Cursor cursor = database.rawQuery(strSQL, new String[] { point.getOrt().toString(), point.getStreet().toString(), String.valueOf(point.getType()) });
    if (cursor.getCount() < 1) { // Eintragen
      String sql = "";
      // New rows get dtime set to the current epoch milliseconds; getNr goes to nr and getNote to
      // extid.
      sql = "INSERT INTO points(id_pv, ort, point, ptyp, nr, extid, usage, dtime)" + " VALUES (" + point.getPvNumber() + ", " + DatabaseUtils.sqlEscapeString(point.getOrt()) + ", " + DatabaseUtils.sqlEscapeString(point.getStreet()) + ", " + point.getType() + ", "+ DatabaseUtils.sqlEscapeString(point.getNr()) + ", "
          + DatabaseUtils.sqlEscapeString(point.getNote()) + ", " + point.getUsage() + ", "
          + (new Date()).getTime() + ")";
      try {
        database.execSQL(sql);
      }
      catch (SQLException e) {
        AppLog.error("DBHandler", "SQLException in storePoint");
      }
    }
    cursor.close();
  }

  /**
   * getTarifList
   * 
   * @param kvp
   * @return
   */
  public Vector getTarifList(int kvp) {
    // Reads every tarife row, unordered and whatever kvp is passed, wrapping each in the util
    // Ticket2.
    Vector vAll = new Vector();
    database = this.getReadableDatabase();
    String strSQL = "SELECT * FROM tarife";
    Cursor cursor = database.rawQuery(strSQL, null);
    while (cursor.moveToNext()) {
      vAll.add(new de.norlalin.htd.android.lib.util.Ticket2(new KvpRecord(cursor)));
    }
    cursor.close();
    return vAll;
  }

  /**
   * getPoints
   * 
   * @param kvp
   * @param ort
   * @param point
   * @return
   */
  public Vector getPoints(int kvp, String ort, String point, int ptyp, int usage) {
    String sOrt = "ort like ?";
    String sPunkte = " AND point like ?";
    // ptyp 0 or 6 drops the type filter. When point equals the aktueller_Ort string resource, only
    // ort is filtered and a single argument is bound, matching the single ? left in the SQL.
    String sPtyp = (ptyp != 6 && ptyp != 0) ? (" AND ptyp=" + ptyp) : "";
    String sUsage = " AND usage = " + usage;
    boolean currentLocation = point.compareTo(appContext.getString(R.string.aktueller_Ort)) == 0;
    // Example: kvp 12, ort Ber, point Hau, ptyp 2, usage 1 give WHERE id_pv = 12 AND ort like ?
    // AND point like ? AND ptyp=2 AND usage = 1, with args Ber% and Hau%, a prefix search on both.
    String sWhere = " WHERE id_pv = " + kvp + " AND " + sOrt + (currentLocation ? "" : sPunkte) + sPtyp + sUsage;
    String strSQL = "SELECT * FROM points" + sWhere;
    String[] args = currentLocation ? new String[] { ort + "%" } : new String[] { ort + "%", point + "%" };
    database = this.getReadableDatabase(); // Read Data

    Vector vPoints = new Vector();
    Cursor cursor = database.rawQuery(strSQL, args);
    if (cursor.moveToFirst()) {
      do {
        Place2 p = new Place2(cursor);
        vPoints.add(p);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return vPoints;
  }

  /**
   * updateTarife
   * 
   */
  public void updateTarife(Vector vTarife) {
    // For each entry: an unknown id is inserted with empty xml_data. A known id whose getCode
    // differs from the stored ver, and is not "0", gets every field replaced and xml_data emptied,
    // so countTarife stops counting it until storeTarif refills it. Otherwise only reg_url and
    // lists change and xml_data is kept.
    database = this.getWritableDatabase();
    for (int i = 0; i < vTarife.size(); i++) {
      // Sehen ob Tarifb schon vorhanden ist
      String strSQL = "SELECT * FROM tarife WHERE id_kvp = " + ((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getId();
      Cursor cursor = database.rawQuery(strSQL, null);
      String sql = "";
      Object[] args = new Object[0];
      if (cursor.moveToFirst()) { // Tarif ist schon vorhanden
        String _ver = cursor.getString(cursor.getColumnIndex("ver"));
        // Example: stored ver 5 with code 6 takes the full update; code 5 or code 0 takes the
        // update of reg_url and lists only.
        if (((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getCode().compareTo(_ver) != 0 && ((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getCode().compareTo("0") != 0) {
          sql = "UPDATE tarife SET" + " name = ?, " 
                  + "ver = ?, " 
                  + "reg_url = ?, "
                  + "is_external = ?, " 
                  + "assortmentDescr = ?, " 
                  + "xml_data = \"\", "
                  + "lists = ?"
                  + " WHERE id_kvp = " + ((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getId();
          // Column mapping: name from getSortKey, ver from getCode, reg_url from getName,
          // is_external from getEnabledText, assortmentDescr from getDescription, lists from
          // getOptionString; the INSERT below uses the same mapping.
          args = new Object[] { String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getSortKey()),
                  String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getCode()),
                  String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getName()),
                  String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getEnabledText()),
                  String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getDescription()),
                  String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getOptionString()) };
        }
        else {// nur URL aktualisieren
          sql = "UPDATE tarife SET" + " reg_url = ?, "
                  + "lists = ?"
                  + " WHERE id_kvp = " + ((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getId();
          args = new Object[] { String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getName()),
                  String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getOptionString()) };
        }
      }
      else {// neuen Eintrag anlegen
        sql = "INSERT INTO tarife(id_kvp, name, ver, reg_url, is_external, assortmentDescr, xml_data, lists)" + " VALUES ("+ ((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getId() + ", ?, ?, ?, ?, ?, \"\", ?)";
        args = new Object[] { String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getSortKey()),
                String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getCode()),
                String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getName()),
                String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getEnabledText()),
                String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getDescription()),
                String.valueOf(((de.norlalin.htd.android.lib.util.Ticket2)vTarife.get(i)).getOptionString()) };
      }
      if (sql.length() > 0) {
        try {
          database.execSQL(sql, args);
        }
        catch (SQLException e) {
          AppLog.error("DBHandler", "SQLException in updateTMs");
        }
      }
      cursor.close();
    }
  }

  /**
   * clearBarcode
   * 
   * @param id
   */
  public void clearBarcode(String id) {
    database = this.getWritableDatabase(); // Write Data
    // The row stays. With an empty barcode it drops out of getBerechtigungIds and
    // getBerechtigungTicketIds and moves to the second group of getBerechtigungenWithBarcode.
    String sql = "UPDATE berechtigung SET barcode = \"\"" + " WHERE ticketId = ?";
    try {
      database.execSQL(sql, new Object[] { String.valueOf(id) });
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in storePoint");
    }
  }

  /**
   * deleteExpiredBerechtigungen
   * 
   */
  public void deleteExpiredBerechtigungen(Calendar cSystem) {
    // compute the deletion time point by reducing the system time by 3 hours
    AppLog.info("DBHandler", "Systemzeit: " + DateUtil.formatDateTime(cSystem));
    Vector vToDelete = new Vector();
    // The cut-off is the system time minus 3 hours, 10,800,000 ms. Example: system time 12:00
    // clears a ticket ending 08:59 and keeps one ending 09:30.
    long stichzeit = cSystem.getTimeInMillis() - (3 * 60 * 60 * 1000);
    Calendar cStichzeit = Calendar.getInstance();
    cStichzeit.setTimeInMillis(stichzeit);
    AppLog.info("DBHandler", "Stichzeitpunkt: " + DateUtil.formatDateTime(cStichzeit));

    database = this.getWritableDatabase();
    // Only tickets that still have a barcode are checked; gueltigEnde is parsed by
    // DateUtil.parseXmlDate.
    String strSQL = "SELECT * FROM berechtigung WHERE barcode != \"\" ORDER BY gueltigEnde DESC";
    Cursor cursor = database.rawQuery(strSQL, null);
    if (cursor.moveToFirst()) {
      do {
        Calendar cGueltigEnde = DateUtil.parseXmlDate(cursor.getString(cursor.getColumnIndex("gueltigEnde")));
        AppLog.info("DBHandler", "Ablaufdatum Ticket: " + DateUtil.formatDateTime(cGueltigEnde));

        if (cGueltigEnde.getTimeInMillis() < stichzeit) {
          AppLog.info("DBHandler", "Ticket sollte gelöscht werden.");
          vToDelete.add(cursor.getString(cursor.getColumnIndex("ticketId")));
        }
        else {
          AppLog.info("DBHandler", "Ticket darf NICHT gelöscht werden.");
        }
      } while (cursor.moveToNext()); // Loop till the last
    }
    cursor.close();
    // Barcodes are cleared by ticketId through clearBarcode after the cursor is closed, so expired
    // tickets stay in the table without their barcode.
    Iterator i = vToDelete.iterator();
    while (i.hasNext()) {
      String id = (String)i.next();
      clearBarcode(id);
    }
  }

  /**
   * deleteBerechtigung
   * 
   * @param id
   */
  public void deleteBerechtigung(String id) {
    database = this.getWritableDatabase(); // Write Data
    String sql = "DELETE FROM berechtigung WHERE ticketId = ?";
    try {
      database.execSQL(sql, new Object[] { String.valueOf(id) });
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deleteBerechtigung");
    }
  }

  /**
   * getBerechtigungIds
   * 
   * @return
   */
  public Vector getBerechtigungIds() {
    Vector vect = new Vector();
    database = this.getReadableDatabase();
    // barcode > "" holds for any non-empty text and is false for NULL, so only barcoded tickets
    // are listed, ordered by gueltigBeginn as text; the integer row ids are returned.
    String strSQL = "SELECT * FROM berechtigung WHERE barcode > \"\" ORDER BY gueltigBeginn ASC";
    Cursor cursor = database.rawQuery(strSQL, null);
    if (cursor.moveToFirst()) {
      do {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        vect.add(Integer.valueOf(id));
      } while (cursor.moveToNext()); // Loop till the last
    }
    cursor.close();
    return vect;
  }

  /**
   * getBerechtigungTicketIds
   * 
   * @return
   */

  public Vector getBerechtigungTicketIds() {
    Vector b = new Vector();
    database = this.getReadableDatabase();
    // Same filter and order as getBerechtigungIds, returning ticketId strings instead.
    String strSQL = "SELECT * FROM berechtigung WHERE barcode > \"\" ORDER BY gueltigBeginn ASC";
    Cursor cursor = database.rawQuery(strSQL, null);
    if (cursor.moveToFirst()) {
      do {
        String id = cursor.getString(cursor.getColumnIndex("ticketId"));
        b.add(id);
      } while (cursor.moveToNext()); // Loop till the last
    }
    cursor.close();
    return b;
  }

  /**
   * rauf
   * 
   * @param fav
   */
  public void moveFavoritUp(KvpInfo fav) {
    // Picks the favourite with the largest id below fav's and swaps contents with it. Example with
    // ids 1, 3, 5 returned in that order and fav 5: s starts at 1, becomes 3, and 5 is not below
    // 5, so 3 and 5 swap. For fav 1, s stays the stored copy of 1, and writing both back leaves
    // row 1 as it was stored.
    Collection col = getAllFavoriten();
    KvpInfo s = null, f = null;
    Iterator i = col.iterator();
    while (i.hasNext()) {
      f = (KvpInfo)i.next();
      if (s == null)
        s = f;
      if (f.getId() > s.getId() && f.getId() < fav.getId()) {
        s = f;
      }
    }
    swapFavoriten(s, fav);
  }

  /**
   * runter
   * 
   * @param fav
   */
  public void moveFavoritDown(KvpInfo fav) {
    // Takes the first favourite in iteration order whose id is above fav's; with ids returned in
    // ascending order that is the next one down. When none exists nothing changes.
    Collection col = getAllFavoriten();
    KvpInfo s = null, f = null;
    Iterator i = col.iterator();
    while (i.hasNext()) {
      f = (KvpInfo)i.next();
      if (f.getId() > fav.getId()) {
        s = f;
        break;
      }
    }
    if (s != null)
      swapFavoriten(s, fav);
  }

  /**
   * swapFavoriten
   * 
   * @param f1
   * @param f2
   */
  private void swapFavoriten(KvpInfo f1, KvpInfo f2) {
    // Rows keep their ids and trade description, label, kvp id, type, version and xml_data, so it
    // is the place in id order that moves. Both go back through storeFavorit, which updates by id
    // because neither id is -1.
    String s = f1.getDescription();
    f1.setDescription(f2.getDescription());
    f2.setDescription(s);
    s = f1.getLabel();
    f1.setLabel(f2.getLabel());
    f2.setLabel(s);
    int n = f1.getKvpId();
    f1.setKvpId(f2.getKvpId());
    f2.setKvpId(n);
    n = f1.getType();
    f1.setType(f2.getType());
    f2.setType(n);
    s = f1.getVersion();
    f1.setVersion(f2.getVersion());
    f2.setVersion(s);
    s = f1.getXmlData();
    f1.setXmlData(f2.getXmlData());
    f2.setXmlData(s);
    storeFavorit(f1);
    storeFavorit(f2);
  }

  /**
   * deleteAuskunftanfrage
   * 
   * @param ar
   */
  public void deleteAuskunftanfrage(RouteRecord ar) {
    database = this.getWritableDatabase();
    // Deletes every row with the same kvp, type and exact xml_data, then closes the shared handle;
    // the next getReadableDatabase or getWritableDatabase call opens it again.
    String sql = "DELETE FROM auskunftanfrage WHERE id_kvp=" + ar.getKvpId() + " AND typ=" + ar.getType() + " AND xml_data=" + DatabaseUtils.sqlEscapeString(ar.getXmlData());
    database.execSQL(sql);
    database.close();
  }
  
  /**
   * storeAuskunftanfrage
   * 
   * @param ar
   */
  public void storeAuskunftanfrage(RouteRecord ar) {
    // Delete then insert gives a repeated request a new, higher AUTOINCREMENT id, so
    // getAuskunftanfragen, sorted by id descending, lists it first and only once.
    deleteAuskunftanfrage(ar);
    database = this.getWritableDatabase();
    String sql = "INSERT INTO auskunftanfrage(id_kvp, typ, xml_data)" + " VALUES (" + ar.getKvpId() + "," + ar.getType() + "," + DatabaseUtils.sqlEscapeString(ar.getXmlData()) + ")";
    try{
    database.execSQL(sql);
    }catch (SQLException e) {
    	AppLog.error("DBHandler", "SQLException in storeAuskunftAnfrage");
    }
    database.close();
  }

  /**
   * getAuskunftanfragen
   * 
   * @param kvp
   * @param typ
   * @return
   */
  public Collection getAuskunftanfragen(int kvp, int typ) {
    Collection col = new Vector();
    database = this.getReadableDatabase();
    // Latest stored request first, by id.
    String strSQL = "SELECT * FROM auskunftanfrage WHERE id_kvp=" + kvp + " AND typ=" + typ + " ORDER BY id desc";
    Cursor cursor = database.rawQuery(strSQL, null);
    while (cursor.moveToNext()) {
      RouteRecord ar = new RouteRecord(cursor);
      col.add(ar);
    }
    cursor.close();
    return col;
  }

  /**
   * updateStoerungen
   * 
   * @param kvp
   * @param col
   */
  public void updateStoerungen(int kvp, Collection col){
    // Replaces the KVP's disruption list: its rows are deleted, then one row per AuskunftMessage
    // is inserted. A failed DELETE is logged and inserting still goes on. database.insert reports
    // failure by returning -1 rather than by throwing.
    try {
      String strSQL = "DELETE FROM stoer WHERE kvp=" + kvp;
      database = this.getReadableDatabase();
      try{
        database.execSQL(strSQL);
      }catch (Exception e){
        AppLog.error("DBHandler", "Problem beim löschen der Störungsmeldungen für KVP: " + kvp);
      }
      Iterator i = col.iterator();
      while (i.hasNext()) {
        AuskunftMessage m = ((AuskunftMessage)i.next());
        ContentValues values = new ContentValues();
        
        values.put("kvp", m.getKvp());
        values.put("dt", m.getDate().getTimeInMillis());
        values.put("msg", m.getText());
        values.put("url", m.getUrl());
        // An empty or missing html content is stored as NULL rather than as an empty string.
        if (!TextUtils.isEmpty(m.getHtmlContent())) {
          values.put("html_content", m.getHtmlContent());
        } else {
          values.putNull("html_content");
        }
        database.insert("stoer", null, values );
      }
    }
    catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in updateStoerungen");
    }
  }
  
  /**
   * getStoerungen
   * 
   * @param kvp
   * @return
   */
  public Collection getStoerungen(int kvp) {
    Collection col = new Vector();
    database = this.getReadableDatabase();
    // Latest dt first. Any read failure drops the stoer table and returns whatever was read before
    // the failure.
    String strSQL = "SELECT * FROM stoer WHERE kvp=" + kvp + " ORDER BY dt desc";
    try {
      Cursor cursor = database.rawQuery(strSQL, null);
      while (cursor.moveToNext()) {
        AuskunftMessage m = new AuskunftMessage(cursor);
        col.add(m);
      }
      cursor.close();
    }catch (Exception e) {
      database.execSQL("DROP TABLE IF EXISTS stoer");
    }
    return col;
  }

  /**
   * updateDocuments
   * 
   * @param kvp
   * @param col
   */
  public void updateDocuments(int kvp, Collection col) {
    // With nothing stored for kvp, each incoming Document saves itself. Otherwise each stored
    // document is matched to an incoming one by name and extension: a newer incoming timestamp
    // sets showOk false, no match sets it true, an equal or older one leaves it as is.
    Vector vDocs = getDocuments(kvp);
    if (vDocs.size() == 0) {
      Iterator i = col.iterator();
      while (i.hasNext()) {
        Document d = (Document)i.next();
        d.saveToDatabase();
      }
      return;
    }
    for (int j = 0; j < vDocs.size(); j++) {
      Document d = (Document)vDocs.elementAt(j);
      boolean f = false;
      Iterator i = col.iterator();
      while (i.hasNext()) {
        Document d2 = (Document)i.next();
        if (d.getName().compareTo(d2.getName()) == 0 && d.getExtension().compareTo(d2.getExtension()) == 0) {
          if (d.getTimestamp().getTime() < d2.getTimestamp().getTime()) {
            d.setShowOk(false);
          }
          f = true;
          break;
        }
      }
      if (!f) {
        d.setShowOk(true);
      }
    }
    // getDocuments leaves out names starting with 00, so the stored count here excludes them. When
    // it is below the incoming count, every incoming document goes through insertDocument with
    // updateDb false, which adds only those not yet stored.
    if (vDocs.size() < col.size()) {
      Iterator i = col.iterator();
      while (i.hasNext()) {
        Document d2 = (Document)i.next();
        insertDocument(d2, false);
      }
    }
  }

  /**
   * deleteDocument
   * 
   * @param d
   */
  public void deleteDocument(Document d) {
    database = this.getWritableDatabase();
    // Removes only the row found by getSequence; the document's file is left to the caller.
    String sql = "DELETE FROM docs WHERE id = " + d.getSequence();
    try{
      database.execSQL(sql);
    }catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in deletePlan");
    }
  }
  
  /**
   * insertDocument
   * 
   * @param d
   * @param updateDb
   */
  public void insertDocument(Document d, boolean updateDb) {
    database = this.getWritableDatabase();
    Calendar c = Calendar.getInstance();
    Date date = d.getTimestamp();
    c.setTime(date);

    // docdate is the timestamp formatted by DateUtil.formatXmlDate.
    String docDate = DateUtil.formatXmlDate(c);
    database = this.getWritableDatabase(); // Write Data
    String strSQL = "SELECT * FROM docs WHERE kvp = " + d.getKvpId() + " AND docname = ? AND doctype = ?";
    Cursor cursor = database.rawQuery(strSQL, new String[] { String.valueOf(d.getName()), String.valueOf(d.getExtension()) });
    String sql = "";
    Object[] args = new Object[0];
    // A document is new when no row has the same kvp, docname and doctype. An existing row gets
    // its date updated only when updateDb is true; otherwise sql stays empty and nothing runs.
    if (cursor.getCount() < 1) {
      sql = "INSERT INTO docs(kvp, docname, doctype, docdate)" + " VALUES (" + d.getKvpId() + ","+ DatabaseUtils.sqlEscapeString(d.getName()) + "," + DatabaseUtils.sqlEscapeString(d.getExtension()) + "," + DatabaseUtils.sqlEscapeString(docDate) + ")";
    } else if (updateDb) {
      sql = "UPDATE docs SET docdate = ? WHERE kvp = " + d.getKvpId() + " AND " + "docname = ? AND " + "doctype = ?";
      args = new Object[] { String.valueOf(docDate), String.valueOf(d.getName()), String.valueOf(d.getExtension()) };
    }
    cursor.close();
    try{
      if (sql.length() > 0){
        database.execSQL(sql, args);
      }
    }catch (SQLException e) {
      AppLog.error("DBHandler", "SQLException in insertPlan");
    }
  }
  
  /**
   * getDocuments
   * 
   * @param kvp
   * @return
   */
  public Vector getDocuments(int kvp) {
    Vector v = new Vector();
    database = this.getReadableDatabase();
    // Sorted by docname.
    String strSQL = "SELECT * FROM docs WHERE kvp=" + kvp + " ORDER BY docname asc";
    Cursor cursor = database.rawQuery(strSQL, null);
    while (cursor.moveToNext()) {
      Document d = new Document(cursor);
      if (!d.getName().startsWith("00")) // skip documents whose name starts with "00"
        v.add(d);
    }
    cursor.close();
    return v;
  }

  /**
   * resetCredentials
   * 
   */
  public void resetCredentials() {
    // Empties uid, key and pkvp and sets agbs to 0 through setConfigItem, which inserts any of
    // these rows that were missing.
    getInstance(appContext).setConfigItem("uid", "");
    getInstance(appContext).setConfigItem("key", "");
    getInstance(appContext).setConfigItem("pkvp", "");
    getInstance(appContext).setConfigItem("agbs", "0");
    
  }

  /**
   * Same lookup as getTarif, but wraps the row in the util Ticket2; null when id_kvp is unknown.
   */
  public de.norlalin.htd.android.lib.util.Ticket2 getTarifItem(int kvp) {
    de.norlalin.htd.android.lib.util.Ticket2 tarif = null;
    database = this.getReadableDatabase();
    String strSQL = "SELECT * FROM tarife WHERE id_kvp = " + kvp;
    Cursor cursor = database.rawQuery(strSQL, null);
    if (cursor.moveToFirst()) {
      tarif = new de.norlalin.htd.android.lib.util.Ticket2(new KvpRecord(cursor));
    }
    cursor.close();
    return tarif;
  }

  /**
   * Keeps only the tarife row of kvp. Unlike deleteTarif, this leaves word list tables, documents
   * and favourites of the removed rows in place.
   */
  public void deleteTarifeNotIn(int kvp) {
    database = this.getWritableDatabase();
    String sql = "DELETE FROM tarife WHERE id_kvp!=" + kvp;
    try{
      database.execSQL(sql);
    }catch (SQLException e) {
      AppLog.error("DBHandler","SQLException in deleteNotLoadedRegions");
    }
  }

  
}
