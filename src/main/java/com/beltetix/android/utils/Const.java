/*
 * Holds the app's shared constants: API method names, activity request codes, date format
 * patterns, and integer codes for event statuses, log entries, object types, checklist groups and
 * trip items, grouped in inner classes. A few static methods build server and storage URLs,
 * choosing between production and development values through isDev. One method maps a trip item to
 * a drawable icon. Public mutable static fields for storage credentials and region labels act as
 * app-wide state, read through getters that return whatever was last assigned.
 */
package com.beltetix.android.utils;

import com.beltetix.android.R;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Class for keeping important constants in app
 */


public class Const {


    /**
     * Names follow a Service.Method pattern. The checklist group belongs to CheckListAPIver2, the
     * token call to AuthApi, and every other name to TechnicianAPIver2. Spelling such as
     * "SetMessageAsRed" or "GetTripTechicians" is part of the value and must not be corrected.
     */
    public static final String AUTH_GET_AUTH_TOKEN = "AuthApi.GetAuthToken";
    public static final String GET_TRANSLATIONS_FOR_LNG_CODE = "TechnicianAPIver2.GetAndroidTranslationsByLngCode";
    public static final String GET_ACTIVE_LANGUAGES = "TechnicianAPIver2.GetActiveLanguages";
    public static final String GET_EXTERNAL_PRODUCT_LIST = "TechnicianAPIver2.GetExternalProductsList";

    public static final String AUTH_GET_USER_INFO = "TechnicianAPIver2.GetUserInfoAndSettings";
    public static final String AUTH_REGISTER_GCM_TOKEN = "TechnicianAPIver2.registerDeviceAndroid";
    public static final String AUTH_UNREGISTER_GCM_TOKEN = "TechnicianAPIver2.unregisterDevice";

    public static final String SEND_PASSWORD_RESET_LINK = "TechnicianAPIver2.SendPasswordResetLink";

    public static final String MESSAGES_GET_ALL = "TechnicianAPIver2.GetMessages";
    public static final String MESSAGES_GET_THREAD = "TechnicianAPIver2.GetMessageThread";
    public static final String MESSAGE_SET_AS_RED = "TechnicianAPIver2.SetMessageAsRed";
    public static final String MESSAGE_GET_UNRED = "TechnicianAPIver2.GetUnredMessages";
    public static final String MESSAGE_SEND = "TechnicianAPIver2.SendMessage";

    public static final String NOTES_GET = "TechnicianAPIver2.GetNotes";
    public static final String NOTE_SEND = "TechnicianAPIver2.SendNote";

    public static final String TRIPS_GET_BY_DATE = "TechnicianAPIver2.GetDailyTrips";
    public static final String TRIPS_GET_PENDING = "TechnicianAPIver2.GetPendingTrips";
    public static final String TRIPS_GET_PAST = "TechnicianAPIver2.GetPastTrips";
    public static final String TRIPS_GET_NEXT= "TechnicianAPIver2.GetNextTripsWithLimit";
    public static final String TRIPS_GET_OPEN_BY_DATE= "TechnicianAPIver2.GetDailyOpenTrips";
    public static final String TRIPS_GET_ITEMS="TechnicianAPIver2.GetRecurringTripItems";
    public static final String TRIPS_CHECK_IN = "TechnicianAPIver2.CheckInVer2";
    public static final String TRIPS_CHECK_OUT = "TechnicianAPIver2.CheckOutVer2";
    public static final String TRIPS_CHECK_OUT_AND_SET_STATUS = "TechnicianAPIver2.CheckOutAndSetTripStatusVer2";
    public static final String TRIPS_GET_ALL_CUSTOMERS = "TechnicianAPIver2.GetCustomers";
    public static final String TRIPS_GET_ALL_ACCOUNTS = "TechnicianAPIver2.getAccounts";
    public static final String TRIPS_GET_ALL_LOCATIONS = "TechnicianAPIver2.getLocations";
    public static final String TRIPS_ITEM_REMOVE = "TechnicianAPIver2.RemoveTripItem";
    public static final String TRIPS_ITEM_ADD_OR_UPDATE = "TechnicianAPIver2.AddOrUpdateRecurringTripItem";
    public static final String TRIPS_GET_SYSTEM = "TechnicianAPIver2.GetSystem";
    public static final String TRIPS_CONFIRM_SIGNATURE = "TechnicianAPIver2.ConfirmSignatureAndMakeInvoice";
    public static final String TRIPS_GET_DEFAULT_TECHNICIAN = "TechnicianAPIver2.GetDefaultLocationTechnician";
    public static final String TRIPS_GET_TECHNICIANS = "TechnicianAPIver2.GetTripTechicians";
    public static final String TRIPS_TRIP_UPDATE_TECHNICIANS = "TechnicianAPIver2.updateTripTechnicians";
    public static final String TRIPS_TRIP_ADD_OR_UPDATE = "TechnicianAPIver2.insertOrUpdateTrip";
    public static final String TRIPS_GET_ALL_TECHNICIANS = "TechnicianAPIver2.GetTechnicians";
    public static final String TRIPS_GET_TRIP_CHECK_IN_OUT_STATUS = "TechnicianAPIver2.GetTripCheckInOutStatus";
    public static final String SURVEY_RSVP = "TechnicianAPIver2.UpdateRSVPTripStatus";
    public static final String SURVEY_CHECK_OUT_AND_SET_STATUS = "TechnicianAPIver2.CheckOutAndUpdateSurveyStatus";
    public static final String TRIP_DETAILS = "TechnicianAPIver2.getTripDetails";
    public static final String TRIP_DECLINE = "TechnicianAPIver2.DeclineTrip";
    public static final String TRIP_CANCEL="TechnicianAPIver2.CancelTrip";
    public static final String TRIP_CHANGE_TIME="TechnicianAPIver2.UpdateEventTime";

    public static final String SCANS_PUT = "TechnicianAPIver2.AssignFileToTrip";
    public static final String SCANS_GET = "TechnicianAPIver2.GetTripScans";
    public static final String UPDATE_LAST_KNOWN_LOCATION = "TechnicianAPIver2.UpdateLastKnownLocation2";
    public static final String TECH_ACCEPTED_TERMS = "TechnicianAPIver2.TechAcceptedTerms";

    public static final String REPORTS_SERVICED_LOCATIONS = "TechnicianAPIver2.getServicedLocations";
    public static final String REPORTS_BY_USER = "TechnicianAPIver2.getEventLogByUser";
    public static final String REPORTS_BY_LOCATION = "TechnicianAPIver2.getEventLogByLocation";
    public static final String REPORTS_BY_USER_AND_LOCATION = "TechnicianAPIver2.getEventLogByUserAndLocation";

    public static final String CHECKLISTS_GET_ASSIGNED = "CheckListAPIver2.GetTripChecklistItems";
    public static final String CHECKLISTS_TRIP_CHECKLISTS = "CheckListAPIver2.GetTripChecklistsVer2";
    public static final String CHECKLISTS_UPDATE_CHECKLIST = "CheckListAPIver2.UpdateChecklist";
    public static final String CHECKLISTS_GET_ALL_SECTIONS = "CheckListAPIver2.GetCheckListSections";

    public static final String STATION_ADD_EDIT = "TechnicianAPIver2.InsertOrUpdateStation";

    public static final String SYSTEM_ADD_EDIT = "TechnicianAPIver2.InsertOrUpdateSystem";
    public static final String SYSTEM_SEND_CHANGE_REQUEST = "TechnicianAPIver2.SendSystemChangeRequestNew";
    public static final String SYSTEM_GET_PENDING_SYSTEM_CHANGE_REQUESTS = "TechnicianAPIver2.GetPendingSystemChangeRequests";
    public static final String SYSTEM_GET_BRANDS_AND_DISTRIBUTORS = "TechnicianAPIver2.GetBrandsAndDistributors";


    public static final String TOWER_ADD_EDIT = "TechnicianAPIver2.InsertOrUpdateTower";
    public static final String FAUCET_ADD_EDIT = "TechnicianAPIver2.InsertOrUpdateFaucet";

    public static final String GET_AMAZON_AWS_SETTINGS = "TechnicianAPIver2.GetAmazonAwsSettings";


    public static final String SERVICE_MANAGERS_GET="TechnicianAPIver2.GetServiceManagers";

    /**
     * Small distinct request codes let a result handler tell which started activity returned; each
     * value from 1 to 5 must stay unique.
     */
    public static final int RESULT_GET_DIRECTIONS = 1;
    public static final int RESULT_TAKE_PHOTO = 2;
    public static final int RESULT_SELECT_PHOTO_FORM_GALLERY = 3;
    public static final int RESULT_SELECT_FILE = 4;
    public static final int PIC_CROP = 5;


    public static final String FORMAT_DATE = "MM/dd/yyyy";
    public static final String FORMAT_DATE_SHORT = "MMM d";
    public static final String FORMAT_DATE_LONG = "MMMM d";
    /**
     * The quoted 'T' and 'Z' are literal characters in the pattern, so the trailing Z carries no
     * zone information by itself.
     */
    public static final String FORMAT_TIME_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String FORMAT_TIME_DATE_LOCAL = "yyyy-MM-dd h:mm a";
    public static final String FORMAT_AM_PM_TIME = "h:mm a";
    public static final String FORMAT_TIME_DATE_PRETTY = "MMMM d @ h:mm a";




    /**
     * Stored as fully qualified class name strings, so renaming or moving those classes requires
     * updating these entries by hand.
     */
    public static final String[] fragments = {"com.beltetix.android.TripsFragment", "com.beltetix.android.MapsFragment"};


    /**
     * Starts empty here and is public and mutable. getRegionString falls back to the raw key for
     * any region not put into it.
     */
    public static final HashMap<String, String> regionStrings = new HashMap<String, String>();





    // The setting bdp.rpcHost (bdp.staticPrefix below) points the app at another server, such as the stub server.
    private final static String RPC_HOST = System.getProperty("bdp.rpcHost", "https://rpc.example/");
    /**
     * Chosen by getRpcHost only when isDev returns true.
     */
    private final static String RPC_HOST_DEV="https://rpc-dev.example/";



    public final static String PREFS_NAME = "bdpPrefs";



    /**
     * Read once when Const is first initialized, like RPC_HOST, so setting bdp.staticPrefix after
     * that has no effect on any URL built below.
     */
    private final static String STATIC_PREFIX = System.getProperty("bdp.staticPrefix", "https://static.example/");
    private final static String STATIC_PREFIX_DEV = "https://static-dev.example/";

    /**
     * Returned by getS3Bucket instead of s3Bucket whenever isDev is true.
     */
    private final static String s3Bucket_DEV = "bdpdev";
    /**
     * These are public, non-final statics: any code may assign them at runtime, and the getters
     * below return whatever was last stored.
     */
    public static String s3AccessKey="";
    public static String s3SecretKey="";
    public static String s3Bucket="bdplive";




    /**
     * Hard-wired to false, so every prefix, host and bucket getter resolves to its production
     * value. Changing this body switches all of them together.
     */
    public static boolean isDev() {

        return false;
    }

    public static String getNoteImagesPrefix() {

        // No separator is inserted, so the prefix must end with "/". The result is prefix +
        // "images/notes/".
        return ((isDev() ? STATIC_PREFIX_DEV : STATIC_PREFIX) + "images/notes/");
    }

    public static String getMsgFilesPrefix(int imid) {

        // imid becomes a path segment; for example, 42 gives prefix + "messages/42/".
        return ((isDev() ? STATIC_PREFIX_DEV : STATIC_PREFIX) + "messages/" + imid + "/");
    }

    public static String getS3AccessKey(){

        return s3AccessKey;
    }
    public static String getS3SecretKey(){

        return s3SecretKey;
    }
    public static String getS3Bucket(){

        // In dev mode any value assigned to s3Bucket is ignored.
        if(isDev())
            return s3Bucket_DEV;

        return s3Bucket;
    }

    public static String getStaticPrefix() {

        return (isDev() ? STATIC_PREFIX_DEV : STATIC_PREFIX);
    }

    public static String getRpcHost() {

        return (isDev() ? RPC_HOST_DEV : RPC_HOST);
    }

    public static String getRegionString(String region) {
        // Returns the mapped label when present, otherwise the input unchanged; for example, an
        // unmapped "west" comes back as "west".
        return regionStrings.containsKey(region) ? regionStrings.get(region) : region;
    }

    public static String getLocationImageUrl(JSONObject location) {

        // Uses the guid exactly as stored, while the String overload lowercases it. A mixed-case
        // guid therefore gives different URLs through the two overloads.
        return(isDev()? STATIC_PREFIX_DEV : STATIC_PREFIX) + "images/locations/" + location.optString("guid") + ".png";
    }
    public static String getLocationImageUrl(String locationGuid) {

        // Lowercases the guid, so "AB12" yields prefix + "images/locations/ab12.png". A null guid
        // throws NullPointerException.
        return(isDev()? STATIC_PREFIX_DEV : STATIC_PREFIX) + "images/locations/" + locationGuid.toLowerCase() + ".png";
    }


    /**
     * Eight icons at indexes 0 to 7. getImgRes relies on index 3 for parts, 6 for time and 7 for
     * distance, so reordering this array changes those icons too.
     */
    public final static Integer[] expenseIcons = {R.drawable.ic_gas_station_black_24dp,
            R.drawable.ic_hotel_24dp, R.drawable.ic_local_restaurant_24dp, R.drawable.ic_local_grocery_store_24dp, R.drawable.ic_build_black_24px, R.drawable.ic_settings_24dp
            , R.drawable.ic_clock_black_24dp,R.drawable.ic_directions_car_24dp};

    // get Icon resource for every option
    public static int getImgRes(JSONObject item, String [] opsChars ) {
        // Part (6), Time (4) and Distance (3) items get fixed icons. Any other item type,
        // including a missing itemtype read as 0, looks up its name in opsChars and uses that
        // position as the icon index. opsChars must therefore list names in the same order as the
        // icons; for example, the name at opsChars[1] selects the hotel icon. A name absent from
        // opsChars gives index -1 and an ArrayIndexOutOfBoundsException.
        return (item.optInt("itemtype", 0) == TripItemType.Part) ? expenseIcons[3] :
                (item.optInt("itemtype", 0) == TripItemType.Time) ? expenseIcons[6] :
                        (item.optInt("itemtype", 0) == TripItemType.Distance) ? expenseIcons[7] :
                        expenseIcons[Arrays.asList(opsChars).indexOf(item.optString("name"))];
    }
    /**
     * These are inner classes, but every member is a static final compile-time constant, so they
     * are read as Const.EventStatus.Open without any instance. Survey_Completed shares the value 2
     * with Completed, so a completed survey and a completed trip carry the same status number.
     */
    public class EventStatus {
        public final static int Requested = 0;
        public final static int Open = 1;
        public final static int Completed = 2;
        public final static int Canceled = 3;
        public final static int Deleted = 4;
        public final static int NoWorkPerformed=5;
        public final static int PartialyCompleted=6;
        public final static int Declined=31;
        // for surveys
        public final static int Survey_Completed=2;
        /**
         * These survey codes equal the EventLogType constants of the same names, so a logged
         * survey step and a survey status compare directly.
         */
        public final static int Survey_Estimate_Pending=104;
        public final static int Survey_Estimate_Sent=105;
        public final static int Survey_Estimate_Approved=106;
        public final static int Survey_Equipment_Shipped=107;
        public final static int Survey_Pending_Install=108;
        public final static int Survey_Installed=109;
        public final static int Survey_Not_Feasible=131;
        public final static int Survey_Declined=132;
        public final static int Survey_Not_Sold_In=133;
        public final static int Survey_Estimate_Declined=161;
    }
    /**
     * Numbered consecutively from 0 to 4.
     */
    public class EventType{
        public final static int Undefined = 0;
        public final static int Trip = 1;
        public final static int ReccuringTripTemplate = 2;
        public final static int Reminder = 3;
        public final static int Survey = 4;
    }

    /**
     * Log codes fall into separate ranges: trip actions 1 to 6 and 31, general event actions 7 to
     * 9, survey steps 100 to 161, and non-status entries from 1000. Since the ranges don't
     * overlap, one int can hold any of them unambiguously.
     */
    public class EventLogType {
        //statusses for trip events
        public final static int CheckIn = 1;
        public final static int CheckOut = 2;
        public final static int TripCanceled = 3;
        public final static int TripCompleted=4;
        public final static int TripPartialyCompleted=5;
        public final static int TripNoWorkPerformed=6;
        public final static int TripDeclined=31;
        // statusses for surveys
        public final static int Survey_Requested = 101;
        public final static int Survey_Pending = 102;
        /**
         * Survey_Cancelled is 100, below Survey_Requested, so numeric order of the survey codes is
         * not workflow order.
         */
        public final static int Survey_Cancelled = 100;
        public final static int Survey_Completed = 103;
        public final static int Survey_Estimate_Pending = 104;
        public final static int Survey_Estimate_Sent = 105;
        public final static int Survey_Estimate_Approved = 106;
        public final static int Survey_Equipment_Shipped = 107;
        public final static int Survey_Pending_Install = 108;
        public final static int Survey_Installed = 109;
        public final static int Survey_Not_Feasible = 131;
        public final static int Survey_Declined = 132;
        public final static int Survey_Not_Sold_In = 133;
        public final static int Survey_Estimate_Declined=161;
        // general event statuses
        public final static int EventAccepted=7;
        public final static int EventDeclined=8;
        public final static int EventDateChanged=9;

        //other log rpc types:
        public static final int Note =1000;
        /**
         * Photos and Files follow Note at 1001 and 1002, keeping these entries clear of every
         * status code above.
         */
        public static final int Photos=1001;
        public static final int Files=1002;


    }
    /**
     * Object type codes run from 0 to 16 without gaps.
     */
    public class BdpObjType{
        public final static int None = 0;
        public final static int ServiceCenter = 1;
        public final static int ServiceManager = 2;
        public final static int Technician = 3;
        public final static int Company = 4;
        public final static int Location = 5;
        public final static int Contact = 6;
        public final static int System = 7;
        public final static int Station = 8;
        public final static int Tower = 9;
        public final static int Faucet = 10;
        public final static int Route = 11;
        public final static int Reminder = 12;
        public final static int User = 13;
        public final static int Trip = 14;
        public final static int UserRole = 15;
        public final static int ValueAddedOption = 16;

    }

    /**
     * Numbering starts at 1, so 0 matches no system type.
     */
    public class SystemType {
        public final static int Glycol = 1;
        public final static int DirectDraw = 2;
        public final static int AirCooled = 3;
        public final static int Juice = 4;
        public final static int PostMix = 5;
    }

    /**
     * Zero-based, while ChecklistType below numbers the same names from 1. Converting between them
     * means adding or subtracting 1; for example, Tower is 2 as a section and 3 as a type.
     */
    public class CheckListSection{
        public final static int LineCleaning = 0;
        public final static int System = 1;
        public final static int Tower = 2;
        public final static int Faucet = 3;
        public final static int ValueAddedOptions=4;
    }

    /**
     * Declared out of numeric order; each value from 1 to 6 is used once. getImgRes reads Part,
     * Time and Distance from here.
     */
    public class TripItemType {


        public final static int Expense = 5;
        public final static int Part = 6;
        public final static int Time=4;
        public final static int CheckIn=1;
        public final static int CheckOut=2;
        public final static int Distance=3;

    }

    public class ChecklistType{
        public final static int LineCleaning = 1;
        public final static int System = 2;
        public final static int Tower = 3;
        public final static int Faucet = 4;
        public final static int ValueAddedOptions = 5;
    }

    /**
     * Only two request kinds, numbered from 1, so 0 matches neither.
     */
    public class SystemChangeRequestType{
        public final static int AddNew=1;
        public final static int EditExisting=2;
    }
}
