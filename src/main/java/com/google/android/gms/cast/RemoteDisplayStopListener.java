package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Listens for the end of a remote display stop task: logs the outcome through the service, reports
 * a failure to the service's Callbacks, if any are still held, as a Status of code 2202, then
 * passes null to access$11000 either way.
 */
final class RemoteDisplayStopListener
        implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            this.service.zzdv("Unable to stop the remote display, result unsuccessful");
            if (this.service.zzepa.get() != null) {
                this.service.zzepa.get().onRemoteDisplaySessionError(new Status(2202));
            }

        } else {
            this.service.zzdv("remote display stopped");
        }
        CastRemoteDisplayLocalService.access$11000(this.service, null);
    }
}
