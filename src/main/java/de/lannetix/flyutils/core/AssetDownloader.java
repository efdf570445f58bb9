/*
 * IntentService that downloads one file per intent from the intent's data URI, copies it into the
 * app's assets folder under the name in the FILENAME extra, and reports the outcome to the sender
 * through the Messenger in the extras. onHandleIntent starts an asynchronous GET and then blocks
 * its worker thread on a latch until the download callback has sent the result, so intents finish
 * one after another. The result bundle carries SUCCESS, FILENAME on success, and the AFP and
 * CONVERT values copied from the request.
 */
package de.lannetix.flyutils.core;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.lannetix.flyutils.download.FileCopier;
import de.lannetix.flyutils.request.HttpRequest;
import de.lannetix.flyutils.request.Payload;
import de.lannetix.flyutils.request.ResponseCallback;
import de.lannetix.flyutils.request.Result;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Asset downloader service
 */
public class AssetDownloader extends IntentService
{
    private HttpRequest downloader = null;
    /**
     * Replaced for each intent and counted down once by sendResult.
     */
    private CountDownLatch finishedLatch = null;

    /**
     * Constructor
     */
    @SuppressWarnings("unused")
    public AssetDownloader()
    {
        super("AssetDownloader");
    }

    /**
     * Lifecycle method
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Lifecycle method
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Download files based on intents, send result as bundled messages (using messenger API); one
     * message per file (filename, if success).
     */
    @Override
    public void onHandleIntent(Intent intent)
    {
        finishedLatch = new CountDownLatch(1);
        // The data URI, as a string, is the URL handed to the GET request.
        String input = intent.getData().toString();

        final Bundle extras = intent.getExtras();
        // start async downloader
        HttpRequest request = new HttpRequest(this, new ResponseCallback<File>()
        {
            private void sendResult(Bundle result)
            {
                // Without extras there is no Messenger to reply to, so the result is dropped, but
                // the latch is still released below.
                if(extras != null)
                {
                    // AFP and CONVERT are copied from the request into the reply unchanged.
                    result.putString("AFP", extras.getString("AFP"));
                    result.putString("CONVERT", extras.getString("CONVERT"));
                    // get messenger instance from bundle and send back the result
                    Messenger messenger = (Messenger) extras.get("de.lannetix.flyutils.core.AssetDownloader.EXTRA_MESSENGER");
                    Message msg = Message.obtain();
                    msg.setData(result);
                    try
                    {
                        messenger.send(msg);
                    }
                    catch (RemoteException e)
                    {
                        // client no longer reachable
                    }
                }
                // Counting down outside the extras check releases onHandleIntent on both the
                // success and the failure path.
                finishedLatch.countDown();
            }

            @Override
            public void onFailure(Result<Payload> result)
            {
                Bundle res = new Bundle();
                res.putBoolean("SUCCESS", false);
                sendResult(res);
            }

            @Override
            public void onSuccess(File outFile)
            {
                Bundle res = new Bundle();
                // Without extras there is no FILENAME to copy to, so the download is not copied.
                if(outFile != null && extras != null)
                {
                    // copy file
                    ApplicationInfo appInfo = getApplicationInfo();	// get current path
                    // The target is <dataDir>/assets/ plus FILENAME with the CONVERT suffix from
                    // AssetCache.addSuffix, e.g. logo.png with CONVERT hd gives
                    // assets/logo_hd.png, and an empty CONVERT keeps logo.png.
                    String localFile = appInfo.dataDir + File.separator + "assets" + File.separator + AssetCache.addSuffix(extras.getString("FILENAME"), extras.getString("CONVERT"));
                    File targetFile = new File(localFile);
                    // A FILENAME such as ../shared_prefs/x.xml resolves outside assets and is
                    // reported as SUCCESS false without copying.
                    if(isInsideFolder(new File(appInfo.dataDir + File.separator + "assets"), targetFile))
                    {
                        // copy file
                        FileCopier theCopier = new FileCopier(AssetDownloader.this);
                        theCopier.copyFile(outFile, targetFile);
                        res.putBoolean("SUCCESS", true);
                        // FILENAME in the reply is the name of the downloaded file, which need not
                        // match the target name.
                        res.putString("FILENAME", outFile.getName());
                    }
                    else
                        res.putBoolean("SUCCESS", false);
                }
                else
                    res.putBoolean("SUCCESS", false);
                sendResult(res);
            }
        });
        request.setMethod("GET");
        request.execute(input);
        try
        {
            // Without this wait onHandleIntent would return at once and the IntentService could
            // stop itself before the download finished.
            finishedLatch.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();	// got interrupted
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the appended separator keeps
     * a sibling folder such as assets2 from matching the assets prefix, and an IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
