/*
 * Downloads a CSV calendar from a configured URL into app-private storage and parses it into a
 * lookup from date string to day type: regular, Saturday, or Sunday or holiday. One shared
 * instance keeps the map. Callers run downloadAndLoadCalendarFile first, then query getDateType by
 * string or Date, and any date that is unknown, unparsed or null is reported as REGULAR. Nothing
 * is downloaded or loaded when no calendar URL is configured.
 */
package com.ixvatro.efa.mentzticketing;

import android.content.Context;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MentzTicketingDateTypeHelper {
    /**
     * Created on the first getInstance call; the context passed then is kept, and contexts passed
     * later are ignored.
     */
    private static MentzTicketingDateTypeHelper instance;
    private final String LOG_TAG = "MentzTicketingDateTypeHelper";
    private Context context;

    /**
     * Keys are the first CSV column exactly as read; getDateType(Date) looks them up in yyyy-MM-dd
     * form, so only entries written that way match dates.
     */
    private Map<String, MentzTicketingDateType> dateTypeMap = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Set only after an HTTP 200 body has been fully written to the file; until then every call
     * retries the download and reloads.
     */
    private boolean isDownloaded = false;

    private MentzTicketingDateTypeHelper(Context context){
        this.context = context;
    }

    public static MentzTicketingDateTypeHelper getInstance(Context context){
        if(instance==null){
            instance = new MentzTicketingDateTypeHelper(context);
        }
        return instance;
    }

    public void downloadAndLoadCalendarFile(){
        if(AppConfig.getInstance().MentzTicketing_EfaCalendarUrl!=null){
            if (!this.isDownloaded) {
                int returnCode = 0;
                try {
                    MDVLogger.d(LOG_TAG,"Downloading efacalendar file");
                    URL url = new URL(AppConfig.getInstance().MentzTicketing_EfaCalendarUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    returnCode = connection.getResponseCode();
                    if (returnCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        // Overwrites the previous copy; MODE_PRIVATE keeps the file in the app's
                        // own files directory, which is where loadCalendarFile reads it from.
                        FileOutputStream outputStream = context.openFileOutput("efadatetypecalendar.csv", Context.MODE_PRIVATE);
                        byte[] buffer = new byte[1024];
                        int bufferLength;
                        while ( (bufferLength = in.read(buffer)) > 0 ) {
                            outputStream.write(buffer, 0, bufferLength);
                        }
                        outputStream.close();
                        MDVLogger.d(LOG_TAG,"efacalendar file downloaded");
                        this.isDownloaded = true;
                    } else {
                        MDVLogger.w(LOG_TAG,"efacalendar file download error. ReturnCode="+returnCode);
                    }
                } catch (Exception e) {
                    MDVLogger.w(LOG_TAG,"efacalendar file download error. ReturnCode="+returnCode,e);
                }
                // Runs after failures too, so a file left by an earlier successful run is still
                // loaded. Entries are put into the existing map, so repeated loads overwrite the
                // same keys rather than clearing old ones.
                this.loadCalendarFile();
            }else {
                MDVLogger.d(LOG_TAG,"efacalendar file already downloaded and loaded");
            }
        }
    }

    /**
     * Reads the saved file line by line as UTF-8; each line is split on ';', with column 0 as the
     * date key and column 1 as a type code.
     */
    private void loadCalendarFile(){
        MDVLogger.d(LOG_TAG,"load efacalendar file");
        File dir = context.getFilesDir();
        File file = new File(dir, "efadatetypecalendar.csv");

        if(file.exists()){
            FileInputStream fis = null;
            DataInputStream in = null;
            BufferedReader br = null;
            try
            {
                fis = new FileInputStream(file);
                in = new DataInputStream(fis);
                br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String strLine;
                while ((strLine = br.readLine()) != null)   {
                     // A line without ';' throws on parsedLine[1]; the catch ends the loop,
                     // keeping the lines already read and dropping the rest.
                     String[] parsedLine = strLine.split(";");
                     MentzTicketingDateType dateType = null;
                     // Codes 1, 2 and 3 map to REGULAR, SATURDAY and SUNDAY_OR_HOLIDAY; any other
                     // code leaves dateType null and the line is skipped. For example, a line
                     // "D;3" stores D as SUNDAY_OR_HOLIDAY.
                     switch (parsedLine[1]){
                         case "1":
                             dateType = MentzTicketingDateType.REGULAR;
                             break;
                         case "2":
                             dateType = MentzTicketingDateType.SATURDAY;
                             break;
                         case "3":
                             dateType = MentzTicketingDateType.SUNDAY_OR_HOLIDAY;
                             break;
                     }
                     if(dateType!=null){
                         dateTypeMap.put(parsedLine[0],dateType);
                     }
                }
                MDVLogger.d(LOG_TAG,"efacalendar file loaded");
            }
            catch (Exception e)
            {}
            finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    public MentzTicketingDateType getDateType(String yyyymmddDate){
        MentzTicketingDateType dateType;
        // Missing or null keys fall back to REGULAR, so callers always get a non-null type.
        if(yyyymmddDate!=null&&dateTypeMap.containsKey(yyyymmddDate)){
            dateType = dateTypeMap.get(yyyymmddDate);
            MDVLogger.d(LOG_TAG,"datetype for "+yyyymmddDate+"="+dateType.toString());
        }else{
            MDVLogger.d(LOG_TAG,"no datetype for "+yyyymmddDate+". returning "+MentzTicketingDateType.REGULAR.toString());
            dateType = MentzTicketingDateType.REGULAR;
        }
        return dateType;
    }

    public MentzTicketingDateType getDateType(Date date){
        String yyyymmddDate = null;
        try{
            // A null date makes format throw; the catch leaves the string null, and the lookup
            // answers that with REGULAR.
            yyyymmddDate = dateFormat.format(date);
        }catch (Exception e){}
        return getDateType(yyyymmddDate);
    }

    public enum MentzTicketingDateType {
        REGULAR,
        SATURDAY,
        SUNDAY_OR_HOLIDAY;
    }
}
