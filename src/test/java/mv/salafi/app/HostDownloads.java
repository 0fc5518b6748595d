package mv.salafi.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's download manager in tests: a queued request is fetched into its destination when the
 * test lets it finish, and the finished file can then be opened as Android would.
 */
@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {
    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // The system numbers downloads from 1; 0 is never a download id.
        return id > 0 ? id : super.enqueue(request);
    }

    /** Fetches the request's file, as the system's download service would. */
    void finish(long id) throws IOException {
        DownloadManager.Request request = getRequest(id);
        ShadowRequest shadow = Shadow.extract(request);
        File file = file(id);
        file.getParentFile().mkdirs();
        try (InputStream input = new URL(shadow.getUri().toString()).openStream()) {
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadow.setTotalSize(file.length());
        shadow.setBytesSoFar(file.length());
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private File file(long id) {
        ShadowRequest shadow = Shadow.extract(getRequest(id));
        return new File(shadow.getDestination().getPath());
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        return file(id).isFile() ? Uri.fromFile(file(id)) : null;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
