package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Listens for the end of a remote display stop task, reports the outcome through the service, then
 * calls access$11000 with the service and null.
 */
final class RemoteDisplayStopListener
        implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    /**
     * Used to set the service associated with this instance of the
     * RemoteDisplayStopListener.
     *
     * @param service - An instance of CastRemoteDisplayLocalService.
     */
    RemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    /**
     * This method overrides the onComplete method of the OnCompleteListener interface.
     * If the task is not successful, the method callback onRemoteDisplaySessionError of the
     * service Callbacks instance, if there is one, is executed with a Status of code 2202.
     * Either way, the service is afterwards passed to access$11000 together with null.
     *
     * @param task - The completed task of stopping the remote display.
     */
    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        // The Status of code 2202 goes to the Callbacks held in zzepa, and only if that reference
        // still returns non-null.
        if (!task.isSuccessful()) {
            this.service.zzdv("Unable to stop the remote display, result unsuccessful");
            if (this.service.zzepa.get() != null) {
                this.service.zzepa.get().onRemoteDisplaySessionError(new Status(2202));
            }

        } else {
            this.service.zzdv("remote display stopped");
        }
        // This runs on both success and failure, so the service always receives null here.
        CastRemoteDisplayLocalService.access$11000(this.service, null);
    }
}
