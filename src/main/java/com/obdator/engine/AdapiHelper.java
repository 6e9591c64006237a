/*
 * Hashes files on the device and trades the results with a set of remote services. determineFiles
 * computes MD5, SHA-1 and SHA-256 for each path and looks them up in batches of up to 100.
 * fetchReqs sends SHA-1s in batches to learn which files the service wants more data for.
 * processFile answers each such request by uploading either a Base64 slice of one named zip entry
 * or a Base64 JSON listing of every entry. setupAdapi fills the shared AuthManager singleton and
 * initializes AdServiceClient, and each network method then reaches both through getInstance().
 * Each network call refreshes the token if it is empty, retries once after an HTTP 401, and
 * otherwise logs the failure and drops that call's result.
 */
package com.obdator.engine;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.obdator.model.Determination;
import com.obdator.model.HashSetInfo;
import com.obdator.api.model.MobileDefinition;
import com.obdator.api.dto.ReqItem;
import com.obdator.model2.ReqData;
import com.obdator.engine.device.DigestUtil;
import com.obdator.engine.device.RootDetector;
import com.obdator.engine.logging.AndroidLogBackend;
import com.obdator.engine.logging.Logger;
import com.obdator.engine.logging.TaggedLogger;
import com.obdator.engine.reqmanager.ReqService;
import com.obdator.engine.service.AdServiceClient;
import com.obdator.engine.service.ClientConfig;
import com.obdator.engine.auth.AuthManager;
import com.obdator.cloud.req.client.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReqToProcess, ApkMetadata and FileMetaData below are non-static inner classes, so creating them
 * needs an AdapiHelper instance, and the last two log through this instance's logger.
 */
public class AdapiHelper {

    /**
     * Shared with the inner ApkMetadata and FileMetaData classes, which log their JSON marshaling
     * failures through it.
     */
    private Logger logger = new TaggedLogger("AdapiHelper");

    public AdapiHelper(){
        // Attaches the Android log backend once per instance, so each helper created gets its own
        // backend attached.
        logger.setBackend(new AndroidLogBackend(), "AdapiHelper");
    }

    /**
     * Fills the AuthManager singleton with device identity values, initializes AdServiceClient
     * with the five service URLs and fetches a first token, setting up the state that every later
     * network method in this class reads.
     */
    public void setupAdapi(Context context, final String mobileKeycode){

        String deviceId = RootDetector.deviceId(context);
        // The dashless form goes into all three MID values, while SV receives the id exactly as
        // RootDetector returned it.
        String deviceIdNoDashes = deviceId.replace("-", "");
        String appVersion = context.getPackageName();

        AdServiceClient.ServiceLocations serviceLocations = null;

        // If any URL is malformed, the error is logged and serviceLocations stays null, and that
        // null value is still passed to initialize below.
        try {
            //Prod
            serviceLocations = AdServiceClient.createServiceLocations(
                new URL("https://adhashout.api.example/v1"),
                new URL("https://adsubmit.api.example/v1"),
                new URL("https://mobiledefservice.api.example/v1"),
                new URL("https://reqs.api.example/v1"),
                new URL("https://device.api.example/v1")
            );

        } catch (MalformedURLException e) {
            logger.error("Malformed URL created for AdAPI Service Locations", e);
        }

        logger.debug("SetupAdapi: ADHashout URL = " + "https://adhashout.api.example/v1" +
                "\nAdSubmit URL = " + "https://adsubmit.api.example/v1" +
                "\nReqs URL = " + "https://reqs.api.example/v1" +
                "\nMobileDefService URL =  " + "https://mobiledefservice.api.example/v1" +
                "\nDevice URL = " + "https://device.api.example/v1");

        // All identity fields are stored before the refreshToken call at the end of the method, so
        // the first token request runs with them already in place.
        AuthManager.getInstance().setKeycode(mobileKeycode);
        AuthManager.getInstance().setMid1(deviceIdNoDashes);
        AuthManager.getInstance().setMid2(deviceIdNoDashes);
        AuthManager.getInstance().setMid3(deviceIdNoDashes);
        AuthManager.getInstance().setSv(deviceId);
        AuthManager.getInstance().setClientVersion(appVersion);
        AuthManager.getInstance().setOs(Build.VERSION.RELEASE);

        AuthManager.getInstance().setClientHost("01000003");

        // Only the keycode goes through mask; every other value is logged exactly as stored.
        logger.debug("Keycode: " + mask(AuthManager.getInstance().getKeycode()) +
                "\nMID1: " + AuthManager.getInstance().getMid1() +
                "\nMID2: " + AuthManager.getInstance().getMid2() +
                "\nMID3: " + AuthManager.getInstance().getMid3() +
                "\nClient Host: " + AuthManager.getInstance().getSv() +
                "\nClient Version: " + AuthManager.getInstance().getClientVersion() +
                "\nOS: " + AuthManager.getInstance().getOs() +
                "\nSV: " + AuthManager.getInstance().getClientHost());

        AdServiceClient.initialize(serviceLocations, new ClientConfig());

        // Gives later calls a token up front; each network method still checks for a null or empty
        // token and refreshes it before its first request.
        AuthManager.getInstance().refreshToken();
    }

    // Shows only the last four characters of a secret value in log output.
    private static String mask(final String value) {
        // Values of four characters or fewer are fully hidden, so "abcd" becomes "****", while
        // "abcdef12" becomes "****ef12".
        if (value == null || value.length() <= 4) {
            return "****";
        }
        return "****" + value.substring(value.length() - 4);
    }

    /**
     * Returns null for a null or empty list, otherwise a list that may be empty or partial,
     * because a batch that fails is logged and skipped while later batches still run.
     */
    public ArrayList<Determination> determineFiles(final List<String> files){

        ArrayList<Determination> determinations;

        if ((files == null) || files.isEmpty() ) {
            logger.info(String.format("The %s argument provided was null", "List<String> filePaths"));
            determinations = null;
        } else {

            logger.debug("Determination call started...");
            int batch = 1; //used for logging
            int currentDetCount = 0;
            // Duplicates are removed only within the current batch, since this list is cleared
            // after each send, so identical files in different batches are both looked up.
            ArrayList<HashSetInfo> hsInfoList = new ArrayList<>();
            determinations = new ArrayList<>();

            //get the current auth and see if the token is on.
            //then do the api call...
            AuthManager authManager = AuthManager.getInstance();
            if (authManager.getToken() == null || authManager.getToken().length() == 0)
                authManager.refreshToken();

            for (int i = 0; i < files.size(); i++) {
                // A path that cannot be hashed yields null and is skipped, but the flush check
                // below still runs for that index, so a failing last path still sends what was
                // collected.
                HashSetInfo info = buildDetermination(files.get(i));
                if (info != null) {
                    if (!containsDetermination(hsInfoList, info)) {
                        hsInfoList.add(info);
                    }
                }
                currentDetCount = hsInfoList.size();

                // Flushes when the batch reaches 100 or at the last path; for 250 distinct
                // readable files this sends 100 at i=99, 100 at i=199 and 50 at i=249.
                if (!hsInfoList.isEmpty() && ((currentDetCount % 100 == 0) || (i == files.size()-1))) {
                    logger.debug("Determine batch " + batch);
                    boolean refreshed = false;
                    // Makes at most two calls: a first 401 refreshes the token and retries, and a
                    // second 401 refreshes again but stops without a third call.
                    while (true) {
                        try {
                            determinations.addAll(AdServiceClient.getInstance().lookupHashes(
                                    authManager, new ArrayList<>(hsInfoList)));
                            break;
                        } catch (ApiException ae) {
                            if (ae.getCode() == 401) {
                                authManager.refreshToken();
                                if (refreshed) {
                                    break;
                                }
                                refreshed = true;
                            } else {
                                logger.debug(String.format(Locale.getDefault(),"CallingMethod: %s \nCode: %d \nBody: %s \nMessage: %s",
                                        "public void determine (final List<String> filePaths)",
                                        ae.getCode(),
                                        ae.getResponseBody(),
                                        ae.getMessage()));
                                break;
                            }
                        } catch (Exception e) {
                            logger.error("Error getting determinations. Error=" + e.getLocalizedMessage(), e);
                            break;
                        }
                    }

                    // Cleared whether the batch succeeded or not, so a failed batch is never
                    // resent.
                    hsInfoList.clear();

                    batch++;

                }
            }
        }

        return determinations;
    }

    /**
     * Sends a single push token string through sendSubmission, using the same empty-token check
     * and one-retry-after-401 loop as the lookup methods.
     */
    public void updateToken(final String token ) {

            AuthManager authManager = AuthManager.getInstance();

            if (authManager.getToken() == null || authManager.getToken().length() == 0) {
                authManager.refreshToken();
            }

            boolean refreshed = false;
            while (true) {
                try {
                    logger.debug("Sending Push Notification token to AR20 Device service: " + mask(token));

                    AdServiceClient.getInstance().sendSubmission(authManager, token);
                    break;
                } catch (ApiException ae) {
                    if (ae.getCode() == 401) {
                        authManager.refreshToken();
                        if (refreshed) {
                            break;
                        }
                        refreshed = true;
                    } else {

                        ae.printStackTrace();
                        logger.debug(String.format(Locale.getDefault(), "CallingMethod: %s \nCode: %d \nBody: %s \nMessage: %s",
                                "public void updateToken (final String token)",
                                ae.getCode(),
                                ae.getResponseBody(),
                                ae.getMessage()));

                        break;
                    }
                }  catch (Exception e) {
                    logger.error("Error updating token. Error=" + e.getLocalizedMessage(), e);
                    break;
                }
            }
    }

    /**
     * Linear scan; the list holds at most 99 items when called, since the batch is sent and
     * cleared as soon as it reaches 100.
     */
    boolean containsDetermination(
            final ArrayList<HashSetInfo> list,
            final HashSetInfo item)  {
        for (HashSetInfo hashSetInfo : list) {
            if (isSameDetermination(hashSetInfo, item)) {
                return true;
            }
        }

        return false;
    }


    boolean isSameDetermination(
            final HashSetInfo left,
            final HashSetInfo right)
    {
        // All three digests must match; calling getSha1 and the others on left relies on
        // buildDetermination adding only entries with all three hashes set.
        return (left.getSha1().equals(right.getSha1()) &&
                left.getSha256().equals(right.getSha256()) &&
                left.getMd5().equals(right.getMd5()));
    }



    /**
     * Sends all mdIDs in one request with no batching and returns null if the call fails or a
     * second 401 ends the retries.
     */
    public List<MobileDefinition> fetchScanResults (List<Integer> mdIDs) {

        List<MobileDefinition> mdList = null;

        AuthManager authManager = AuthManager.getInstance();

        if (authManager.getToken() == null || authManager.getToken().length() == 0)
            authManager.refreshToken();

        boolean refreshed = false;

        while (true) {

            try {
                mdList = AdServiceClient.getInstance().fetchReports(authManager, mdIDs);
                break;
            } catch (ApiException ae) {
                if (ae.getCode() == 401) {
                    authManager.refreshToken();
                    if (refreshed) {
                        break;
                    }
                    refreshed = true;
                } else {
                    logger.debug(String.format(Locale.getDefault(),"CallingMethod: %s \nCode: %d \nBody: %s \nMessage: %s",
                            "public void determine (final List<String> filePaths)",
                            ae.getCode(),
                            ae.getResponseBody(),
                            ae.getMessage()));

                    break;
                }
            } catch (Exception e) {
                logger.error("Error getting determinations. Error=" + e.getLocalizedMessage(), e);
                break;
            }
        }

        return mdList;
    }


    // filePath -> HashSetInfo
    HashSetInfo buildDetermination(final String filePath) {

        HashSetInfo hsInfo;

        if ((filePath == null) || filePath.isEmpty() ) {
            logger.info(String.format("The %s argument provided was null", "String filePath"));
            hsInfo = null;
        } else {

            // Reads the file three separate times, once per algorithm, in the order MD5, SHA-1,
            // SHA-256; the first digest that comes back null makes the whole result null and skips
            // the remaining ones.
            hsInfo = new HashSetInfo();

            String md5 = hashMd5(filePath);
            if (md5 != null) {
                hsInfo.setMd5(md5);
            } else {
                hsInfo = null;
            }

            if (hsInfo != null) {
                String sha1 = hashSha1(filePath);

                if (sha1 != null) {
                    hsInfo.setSha1(sha1);
                } else {
                    hsInfo = null;
                }
            }

            if (hsInfo != null) {
                String sha256 = hashSha256(filePath);
                if (sha256 != null) {
                    hsInfo.setSha256(sha256);
                } else {
                    hsInfo = null;
                }
            }
        }

        return hsInfo;
    }

    /**
     * Returns the lowercased string from DigestUtil, or null when the path is empty, the file
     * cannot be opened or read, or the digest is null.
     */
    private String hashMd5(final String filePath) {

        String hash = null;

        if ((filePath == null) || filePath.isEmpty() ) {
            logger.info(String.format("The %s argument provided was null", "String filePath"));
            return hash;
        }

        FileInputStream in = null;
        try {

            in = new FileInputStream(filePath);

            // If digestStream returns null, toLowerCase throws, the NullPointerException handler
            // below catches it and hash stays null.
            hash = DigestUtil.digestStream(in, MessageDigest.getInstance("MD5")).toLowerCase();

        } catch (NoSuchAlgorithmException e1) {
            logger.info("Should be impossible to be here", e1);
        } catch (IOException e) {
            logger.error("Exception hashing file", e);
        } catch (NullPointerException e) {
            logger.error("Attempting to call toLowerCase on a null Hash?", e);
        } finally {
            // Closed in finally so the file handle is released on every path, including read
            // errors; close failures are ignored because the hash is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                    //ok to ignore...
                }
            }
        }

        return hash;
    }

    /**
     * Same steps as hashMd5 with SHA-1; fetchReqs also calls this directly, outside
     * buildDetermination.
     */
    private String hashSha1(final String filePath) {

        String hash = null;

        if ((filePath == null) || filePath.isEmpty() ) {
            logger.info(String.format("The %s argument provided was null", "String filePath"));
            return hash;
        }

        FileInputStream in = null;
        try {

            in = new FileInputStream(filePath);

            hash = DigestUtil.digestStream(in, MessageDigest.getInstance("SHA-1")).toLowerCase();

        } catch (NoSuchAlgorithmException e1) {
            logger.info("Should be impossible to be here", e1);
        } catch (IOException e) {
            logger.error("Exception hashing file", e);
        } catch (NullPointerException e) {
            logger.error("Attempting to call toLowerCase on a null Hash?", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                    //ok to ignore...
                }
            }
        }

        return hash;
    }

    /**
     * Same steps as hashMd5 with SHA-256; only buildDetermination calls it.
     */
    private String hashSha256(final String filePath) {

        String hash = null;

        if ((filePath == null) || filePath.isEmpty() ) {
            logger.info(String.format("The %s argument provided was null", "String filePath"));
            return hash;
        }

        FileInputStream in = null;
        try {

            in = new FileInputStream(filePath);

            hash = DigestUtil.digestStream(in, MessageDigest.getInstance("SHA-256")).toLowerCase();

        } catch (NoSuchAlgorithmException e1) {
            logger.info("Should be impossible to be here", e1);
        } catch (IOException e) {
            logger.error("Exception hashing file", e);
        } catch (NullPointerException e) {
            logger.error("Attempting to call toLowerCase on a null Hash?", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                    //ok to ignore...
                }
            }
        }

        return hash;
    }

    /**
     * Returns an empty list rather than null for empty input, unlike determineFiles; results from
     * all successful batches accumulate in one list.
     */
    public List<ReqToProcess> fetchReqs (final List<String> filePaths) {

        List<ReqToProcess> list;

        if ((filePaths == null) || filePaths.isEmpty() ) {
            logger.info(String.format("The %s argument provided was null", "List<String> filePaths"));
            list = new ArrayList<>();
            return list;
        }
        logger.debug("Reqs call started...");
        int batch = 1; //used for logging

        list = new ArrayList<>();

        //sha1 -> filePath
        Map<String, String> sha1Map = new HashMap<>();

        //get the current auth and see if the token is on.
        //then do the api call...
        AuthManager authManager = AuthManager.getInstance();
        if (authManager.getToken() == null || authManager.getToken().length() == 0)
            authManager.refreshToken();


        for (int i = 0; i < filePaths.size(); i++) {

            String filePath = filePaths.get(i);

            // Null or empty paths skip hashing but still reach the flush check, so one at the end
            // still sends the batch.
            if ((filePath != null) && !filePath.isEmpty() ) {
                //don't call without a sha1.
                //we need to calculate the SHA1s for all the files
                String sha1 = hashSha1(filePaths.get(i));

                if ((sha1 != null) && !sha1.isEmpty()) {

                    // Keys are lowercased so they match the lookup below, which lowercases the
                    // SHA-1 returned by the service whatever case it uses.
                    sha1 = sha1.toLowerCase();

                    if (!sha1Map.containsKey(sha1)) {
                        sha1Map.put(sha1, filePaths.get(i));
                    }

                } else {
                    logger.debug(String.format("getReqsToProcess: Unable to calculate sha1 for filepath '%s'", filePath));
                }
            }

            // a failing last path must still send the collected batch
            if (!sha1Map.isEmpty() && ((sha1Map.size() % 100 == 0) || (i == filePaths.size()-1))) {
                logger.debug("Reqs batch " + batch);
                boolean refreshed = false;
                while (true) {
                    try {

                        //send list of sha1s
                        List<ReqItem> reqs = AdServiceClient.getInstance().checkUrls(authManager, new ArrayList<>(sha1Map.keySet()));

                        for (ReqItem req : reqs) {
                            ReqToProcess reqToProcess = new ReqToProcess();
                            reqToProcess.request = req;
                            // A SHA-1 in the response that was not in this batch's map gives a
                            // null filePath, while sha1 keeps the case the service returned.
                            reqToProcess.filePath = sha1Map.get(req.getSha1().toLowerCase());
                            reqToProcess.sha1 = req.getSha1();
                            list.add(reqToProcess);
                        }
                        logger.debug("Current Reqs Response Count: " + list.size());

                        break;
                    } catch (ApiException ae) {
                        if (ae.getCode() == 401) {
                            authManager.refreshToken();
                            if (refreshed) {
                                break;
                            }
                            refreshed = true;
                        } else {
                            logger.debug(String.format(Locale.getDefault(),"CallingMethod: %s \nCode: %d \nBody: %s \nMessage: %s",
                                    "private void getReqsToProcess(List<String> filePaths)",
                                    ae.getCode(),
                                    ae.getResponseBody(),
                                    ae.getMessage()));

                            break;
                        }
                    } catch (Exception e) {
                        logger.error("Error processing reqs. Error=" + e.getLocalizedMessage(), e);
                        break;
                    }
                }

                // Cleared after success or failure alike, so a failed batch drops those files from
                // the result.
                sha1Map.clear();

                batch++;

            }
        }

        return list;
    }

    /**
     * The request value "apkmetadata", in any letter case, selects the metadata upload; any other
     * value is taken as the exact name of an entry inside the zip.
     */
    public void processFile(final ReqItem request, final String filePath) {

        // Checking for a null req value here keeps the equalsIgnoreCase call below from failing.
        if (!validateRequest(request, filePath)) {
            return;
        }

        if (request.getReq().equalsIgnoreCase("apkmetadata")) {
            processApkMetadata(request, filePath);
        } else {
            processFileChunk(request, filePath);
        }
    }

    private void processFileChunk(final ReqItem req, final String filePath) {

        logger.info("Processing File Chunk for: " + req.getSha1());
        // The ReqData takes the request fields now; filedata is filled only after the chunk is
        // read.
        ReqData rd = buildReqData(req);

        if (rd == null) {
            logger.debug(String.format("The %s argument provided was null", "AR20ReqData reqData"));
            return;
        }

        //get the apk file
        InputStream apk = openApk(filePath, req.getSha1());

        if (apk == null) {
            // log in openApk
            return;
        }

        try {
            apk.close();
        } catch (IOException e) {
            //ignore
        }

        // Null here means the entry was missing, the range was invalid or reading failed; each
        // case was already logged, so nothing is uploaded.
        byte[] chunk = readFileChunk(req, filePath);

        if (chunk == null) {
            return;
        }

        // NO_WRAP gives the Base64 text as one line with no newline characters.
        rd.setFiledata(Base64.encodeToString(chunk, Base64.NO_WRAP));

        AuthManager authManager = AuthManager.getInstance();

        if (authManager.getToken() == null || authManager.getToken().length() == 0)
            authManager.refreshToken();

        // Same one-retry-after-401 loop as the lookups, so an upload is attempted at most twice.
        boolean refreshed = false;
        while (true) {
            try {
                logger.debug("Uploading FILECHUNK for sha1: " + rd.getSha1() + " req_id: "
                        + rd.getReqId());
                AdServiceClient.getInstance().sendReport(authManager, rd);
                break;
            } catch (ApiException ae) {
                if (ae.getCode() == 401) {
                    authManager.refreshToken();
                    if (refreshed) {
                        break;
                    }
                    refreshed = true;
                } else {

                    logger.debug(String.format(Locale.getDefault(),"CallingMethod: %s \nCode: %d \nBody: %s \nMessage: %s",
                            "public void processFileChunk(AR20Req req)",
                            ae.getCode(),
                            ae.getResponseBody(),
                            ae.getMessage()));

                    break;
                }
            } catch (Exception e) {
                logger.error("Error processing file chunk. Error=" + e.getLocalizedMessage(), e);
                break;
            }
        }
    }

    /**
     * Returns the requested entry's bytes, trimmed to the start and end range if either is given,
     * or null when the file, the entry or the range cannot be used.
     */
    private byte[] readFileChunk(final ReqItem req, final String filePath) {

        byte[] rc = null;

        InputStream inStream = openApk(filePath, req.getSha1());

        if (inStream == null) {
            logger.debug(String.format("The %s argument provided was null", "InputStream inStream"));
            return rc;
        }

        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(inStream);

        try {

            boolean fileFound = false;

            while (true) {
                ZipEntry zipEntry = zis.getNextEntry();
                if (zipEntry == null) {
                    break;
                }

                //process the unzipped file
                if (zipEntry.getName().equals(req.getReq())) {

                    int len;

                    while ((len = zis.read(buffer)) >= 0) {
                        bOut.write(buffer, 0, len);
                    }

                    fileFound = true;
                    break;
                }
            }

            // Process the data
            if (!fileFound) {
                logger.debug(String.format("unable to find file %s in apk %s", req.getReq(), filePath));
            } else {
                // With an entry of 5000 bytes, start 1024 and no end give bytes 1024 to 4999,
                // while start 0 and end 8000 give all 5000 because end is capped at the size.
                if ((req.getStart() != null) || (req.getEnd() != null)) {

                    int trimStart = req.getStart() == null ? 0 : req.getStart();

                    int buffSize = bOut.size();
                    int trimEnd = req.getEnd() == null ? buffSize : Math.min(req.getEnd(), buffSize);
                    // A start beyond the capped end or a negative start makes copyOfRange throw,
                    // which the general Exception handler catches, leaving rc null.
                    rc = Arrays.copyOfRange(bOut.toByteArray(), trimStart, trimEnd);
                } else {
                    rc = bOut.toByteArray();
                }
            }



        } catch (IOException ioe) {
            logger.debug(String.format("exception occurred attempting to retrieve and parse the apk %s",
                            filePath));
        } catch (Exception e) {
            logger.error("Error parsing file chunk. Error=" + e.getLocalizedMessage(), e);
        } catch (OutOfMemoryError oom) {
            logger.error("OutOfMemory parsing file chunk. Stopping ReqService");
            ReqService.requestStop();
        } finally {

            try {
                // Closing the ZipInputStream also closes the FileInputStream it wraps, so the file
                // handle from openApk is released here.
                zis.close();
            } catch (Exception e) {
                //ignore
            }

            try {
                bOut.close();
            } catch (Exception e) {
                //ignore
            }
        }

        return rc;
    }

    /**
     * Returns an open stream the caller must close, or null when the path is empty or the file
     * cannot be opened; sha1 is used only in log text.
     */
    private InputStream openApk(final String filePath, final String sha1) {

        String target = (sha1 == null || sha1.isEmpty()) ? "???" : sha1;

        FileInputStream apk = null;

        if ((filePath == null) || filePath.isEmpty() ) {
            logger.debug(String.format("unable to find the filepath for sha %s", target));
            return apk;
        }

        File file = new File(filePath);

        // Try to load the file
        try {
            apk = new FileInputStream(file);
        } catch (FileNotFoundException fnf) {
            logger.debug(String.format("apk file %s does not exist", filePath));
        }

        return apk;
    }

    /**
     * Checks, in order, that the request exists, that its req value is non-null and that the path
     * is non-empty; the first failure is logged and false returned.
     */
    private boolean validateRequest(final ReqItem req, final String filePath) {

        boolean rc = false;

        if (req == null) {
            logger.debug(String.format("The %s argument provided was null", "AR20Req req"));
        } else if (req.getReq() == null) {
            logger.debug(String.format("The %s argument provided was null", "AR20Req req.req"));
        } else if ((filePath == null) || filePath.isEmpty() ) {
            logger.debug("file path is specified is null or empty");
        } else {
            rc = true;
        }

        return rc;
    }

    /**
     * A missing part defaults to 0, the same as in sendApkMetaData.
     */
    private ReqData buildReqData(final ReqItem req) {

        ReqData rd;

        if (req == null) {
            rd = null;
            logger.debug(String.format("The %s argument provided was null", "AR20Req req"));
        } else {

            rd = new ReqData();

            rd.setReq(req.getReq());
            rd.setReqId(req.getReqId());
            rd.setSha1(req.getSha1());
            rd.setPart(req.getPart() == null ? 0 : req.getPart());
        }

        return rd;
    }


    private void processApkMetadata(final ReqItem req, final String filePath) {

        logger.debug("Processing Apk Metadata for: " + req.getSha1());
        // The metadata object is returned even when parsing fails, so a partial or empty listing
        // is still uploaded.
        ApkMetadata apkMetadata = extractApkMetadata(filePath);

        sendApkMetaData(req, apkMetadata);

    }

    private ApkMetadata extractApkMetadata(final String filePath) {

        byte[] buffer = new byte[1024];
        ZipInputStream zis = null;

        // Created before any I/O so that every failure below still returns whatever was gathered
        // up to that point.
        ApkMetadata apkMetadata = new ApkMetadata();

        try {

            File file = new File(filePath);

            if (file.exists()) {
                // The archive's on-disk length; if the file is missing, size stays 0, opening it
                // throws FileNotFoundException and the file list stays empty.
                apkMetadata.size = file.length();
            }

            FileInputStream inStream = new FileInputStream(file);

            zis = new ZipInputStream(inStream);

            while (true) {
                ZipEntry zipEntry = zis.getNextEntry();
                if (zipEntry == null) {
                    break;
                }

                //process the unzipped file
                if (!zipEntry.isDirectory()) {

                    // Counts the bytes actually read instead of relying on the entry header,
                    // because ZipInputStream may report a size of -1 for an entry until it has
                    // been read.
                    int len = 0;
                    long total = 0;

                    // count the uncompressed size of the entry
                    while (true) {
                        len = zis.read(buffer);

                        if (len < 0) {
                            break;
                        }

                        total += len;
                    }

                    FileMetaData fileMetadata = new FileMetaData();
                    fileMetadata.fileName = zipEntry.getName();
                    fileMetadata.size = total;
                    // guessContentTypeFromName returns null for unknown extensions, and putting a
                    // null value in org.json removes the key, so such entries carry no "type" in
                    // the JSON.
                    fileMetadata.contentType = URLConnection.guessContentTypeFromName(zipEntry.getName());


                    apkMetadata.files.add(fileMetadata);
                }
            }

        } catch (IOException ioe) {
            logger.debug(String.format("exception occurred attempting to retrieve and parse the apk %s",
                            filePath));
        } catch (Exception e) {
            logger.error("Error parsing APKMetaData. Error=" + e.getLocalizedMessage(), e);
        } catch (OutOfMemoryError oom) {
            logger.error("OutOfMemoryError parsing APKMetaData. Stopping ReqService");
            // Same handling as readFileChunk: the service is asked to stop and the partial
            // metadata is returned.
            ReqService.requestStop();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        return apkMetadata;
    }

    private void sendApkMetaData(final ReqItem req, final ApkMetadata apkMetadata)  {

        if (apkMetadata == null) {
            logger.debug(String.format("The %s argument provided was null", "ApkMetadata apkMetadata"));
            return;
        }

        // The listing is serialized to JSON and Base64-encoded before it is sent as filedata.
        String fileData= encodeMetadata(apkMetadata);


        // Built with the same fields as buildReqData, including part defaulting to 0, plus the
        // encoded listing as filedata.
        ReqData rd = new ReqData();

        rd.setReqId(req.getReqId());
        rd.setReq(req.getReq());
        rd.setSha1(req.getSha1());
        rd.setPart(req.getPart() == null ? 0 : req.getPart());
        rd.setFiledata(fileData);


        AuthManager authManager = AuthManager.getInstance();

        if (authManager.getToken() == null || authManager.getToken().length() == 0)
            authManager.refreshToken();

        // One retry after a 401, as in the other uploads; other failures are logged and the
        // metadata is not sent.
        boolean refreshed = false;
        while (true) {
            try {
                logger.debug("Uploading APKMETADATA for sha1: " + rd.getSha1());
                AdServiceClient.getInstance().sendReport(authManager, rd);
                break;
            } catch (ApiException ae) {
                if (ae.getCode() == 401) {
                    authManager.refreshToken();
                    if (refreshed) {
                        break;
                    }
                    refreshed = true;
                } else {

                    logger.debug(String.format(Locale.getDefault(),"CallingMethod: %s \nCode: %d \nBody: %s \nMessage: %s",
                            "private void sendApkMetaData(AR20Req req, ApkMetadata apkMetadata)",
                            ae.getCode(),
                            ae.getResponseBody(),
                            ae.getMessage()));

                    break;
                }
            } catch (Exception e) {
                logger.error("Error sending apk metadata. Error=" + e.getLocalizedMessage(), e);
                break;
            }
        }
    }

    String encodeMetadata(final ApkMetadata apkMetadata) {

        String json = null;

        if (apkMetadata == null) {
            logger.debug(String.format("The %s argument provided was null", "ApkMetadata apkMetadata"));
        } else {
            // getBytes uses the platform default charset, which is UTF-8 on Android, and NO_WRAP
            // keeps the Base64 on one line; null is returned only for null input.
            json = Base64.encodeToString(apkMetadata.toJson().getBytes(), Base64.NO_WRAP);
        }

        return json;

    }

    /**
     * Created only by fetchReqs; pairs a service request with the local path found for its SHA-1,
     * and filePath can be null when no path matched.
     */
    public class ReqToProcess {

        public String filePath;
        public String sha1;
        public ReqItem request;
    }

    /**
     * size is the archive's length on disk, while each FileMetaData size is the decompressed byte
     * count of one entry.
     */
    class ApkMetadata {

        public long size;
        public ArrayList<FileMetaData> files = new ArrayList<>();

        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            sb.append("size: ").append(size).append("\n");
            sb.append("files:\n");
            for (FileMetaData file : files) {
                sb.append("FileMetaData: ").append(file).append("\n");
            }

            return sb.toString();
        }

        // {"size": ..., "files": [{"filename": ..., "size": ..., "type": ...}]}
        String toJson()  {
            // A JSONException is logged and whatever was put before it is still returned, so the
            // output may lack "files".
            JSONObject rc = new JSONObject();

            try {
                rc.put("size", size);

                JSONArray jsarray = new JSONArray();

                for (FileMetaData file : files) {
                    jsarray.put(file.toJson());
                }

                rc.put("files", jsarray);
            } catch (JSONException e) {
                // really should not fail but cannot ignore this...
                logger.debug(String.format(Locale.getDefault(), "The object %s could not be marshaled", "ApkMetadata"));
            }

            return rc.toString();
        }
    }

    /**
     * One non-directory zip entry: its name, decompressed length and guessed content type, which
     * may be null.
     */
    class FileMetaData {
        public String fileName;
        public long size;
        public String contentType;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("filename: ").append(fileName).append("\n");
            sb.append("size: ").append(size).append("\n");
            sb.append("type: ").append(contentType).append("\n");

            return sb.toString();
        }

        JSONObject toJson()  {
            // Keys here must match the structure shown above ApkMetadata.toJson, since that method
            // places these objects in its "files" array.
            JSONObject rc = new JSONObject();

            try {
                rc.put("filename", fileName);
                rc.put("size", size);
                rc.put("type", contentType);
            } catch (JSONException e) {
                // really should not fail but cannot ignore this...
                logger.debug(String.format(Locale.getDefault(), "The object %s could not be marshaled", "FileMetaData"));
            }

            return rc;
        }
    }
}
