package co.kr.garrera.android;

import core.KotlinUnit;
import core.ResultKt;
import coroutines.Continuation;
import functions.CoroutineBlock;
import permission.PermissionRequest;
import scope.ScopeReceiver;
import suspending.ContinuationImpl;

/**
 * Coroutine block that asks for POST_NOTIFICATIONS, with an empty callback class.
 */
public final class NotificationPermissionRequest extends ContinuationImpl implements CoroutineBlock {
    public NotificationPermissionRequest(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each create returns a fresh instance. The receiver object is not kept.
        return new NotificationPermissionRequest(2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        NotificationPermissionRequest notificationPermissionRequest = (NotificationPermissionRequest) create((ScopeReceiver) obj, (Continuation) obj2);
        KotlinUnit unit = KotlinUnit.INSTANCE;
        // The body runs straight through and never suspends, so Unit is returned directly.
        notificationPermissionRequest.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resumed value holds a failure, before any request is made.
        ResultKt.throwOnFailure(obj);
        try {
            PermissionRequest permissionRequest = new PermissionRequest();
            permissionRequest.callback = new PermissionResultCallback();
            permissionRequest.permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
            permissionRequest.request();
        } catch (Exception ignored) {
            // Failures while requesting the permission are ignored.
        }
        return KotlinUnit.INSTANCE;
    }
}
