/*
 * A suspend lambda that, when launched in a CoroutineScope, asks for POST_NOTIFICATIONS through
 * PermissionRequest. invoke makes a fresh copy with create and runs invokeSuspend on it directly.
 * The body has no suspension point, so it finishes in one pass and swallows any exception from the
 * request.
 */
package co.kr.garrera.android;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import permission.PermissionRequest;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class NotificationPermissionRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * The int is the lambda's arity passed to SuspendLambda; create passes 2, matching the scope
     * and continuation parameters of Function2.
     */
    public NotificationPermissionRequest(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new NotificationPermissionRequest(2, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each call works on a new instance bound to its own continuation and leaves this object
        // unchanged.
        NotificationPermissionRequest notificationPermissionRequest = (NotificationPermissionRequest) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The result of invokeSuspend is discarded, since the body always completes with Unit and
        // never suspends.
        notificationPermissionRequest.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // throwOnFailure rethrows the exception if the resumed value carries one, before any
        // request is made.
        ResultKt.throwOnFailure(obj);
        try {
            PermissionRequest permissionRequest = new PermissionRequest();
            // The callback is a PermissionResultCallback, which declares no members.
            permissionRequest.callback = new PermissionResultCallback();
            permissionRequest.permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
            permissionRequest.request();
        } catch (Exception ignored) {
            // Failures while requesting the permission are ignored.
        }
        return Unit.INSTANCE;
    }
}
