/*
 * Runs ImageDownloadTask three times on the test thread against a local plain-HTTP server that
 * serves a 3×2 PNG at /face.png and 404 everywhere else: once for a found image, once for a
 * missing one, and once after the server has stopped. A main-looper Handler copies each message
 * the ImageDownloader sends. Message 1 must carry the decoded bitmap and its target view, with the
 * bitmap cached under its URL. Message 2 must carry no bitmap and an error text.
 */
package com.kakao.sdk.friend.core.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kakao.sdk.friend.core.view.SquircleImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTaskTest {
    @Test
    public void sendsMessage1WithTheCachedBitmapOr2WithTheHttpError() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3×2 image, so the width check of 3 identifies this decoded file.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            boolean found = x.getRequestURI().getPath().equals("/face.png");
            // A length of -1 tells the server to send no body with the 404.
            x.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = x.getResponseBody()) {
                if (found) png.writeTo(out);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Context context = RuntimeEnvironment.getApplication();
            // Called first so the image cache exists before the tasks store into it.
            ImageLoader.INSTANCE.getImageCache(context);
            List<Message> messages = new ArrayList<>();
            // Copied with Message.obtain because the looper recycles each original message after
            // dispatching it.
            ImageDownloader downloader = new ImageDownloader(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
            SquircleImageView view = new SquircleImageView(context);

            // run() is called directly, so each download runs on the test thread before the next
            // line.
            new ImageDownloadTask(view, base + "/face.png", downloader).run();
            new ImageDownloadTask(view, base + "/gone.png", downloader).run();
            // Stopping here makes the third download fail at connection rather than on an HTTP
            // status; the finally block stops the server too, in case an earlier step throws.
            server.stop(0);
            // No server answers any more: a failed download as well
            new ImageDownloadTask(view, base + "/face.png?again", downloader).run();
            // The messages were queued on the main looper; idling dispatches them to the handler
            // before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(3, messages.size());
            assertEquals(1, messages.get(0).what);
            ImageLoadResult loaded = (ImageLoadResult) messages.get(0).obj;
            assertNotNull(loaded.getBitmap());
            assertEquals(3, loaded.getBitmap().getWidth());
            assertSame(view, loaded.getTarget());
            assertSame(loaded.getBitmap(), ImageLoader.INSTANCE.getCachedBitmap(base + "/face.png"));
            assertEquals(2, messages.get(1).what);
            ImageLoadResult failed = (ImageLoadResult) messages.get(1).obj;
            assertNull(failed.getBitmap());
            // The error text is the 404 reason phrase.
            assertEquals("Not Found", failed.getError());
            assertEquals(2, messages.get(2).what);
            assertNotNull(((ImageLoadResult) messages.get(2).obj).getError());
            assertEquals(0, ImageDownloader.calls.size());
        } finally {
            server.stop(0);
        }
    }
}
