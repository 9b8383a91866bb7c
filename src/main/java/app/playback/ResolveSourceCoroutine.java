/*
 * Coroutine body that sends a URL and header map to a DLNA renderer through the shared UpnpClient
 * and returns the result of that call.
 */
package app.playback;

import java.util.Map;

import app.cast.DlnaRenderer;
import app.cast.UpnpClient;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ResolveSourceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   public final DlnaRenderer resolver;
   public final String url;
   public final Map headers;

   public ResolveSourceCoroutine(DlnaRenderer dlnaRenderer, String string, Map map, Continuation completion) {
      super(2, completion);
      this.resolver = dlnaRenderer;
      this.url = string;
      this.headers = map;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      // The incoming value is ignored; each copy only reuses the captured renderer, URL and
      // headers.
      return new ResolveSourceCoroutine(resolver, url, headers, completion);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      // A fresh instance is made for each call so runs stay independent, and it starts with Unit
      // as its resume value.
      return ((ResolveSourceCoroutine)create((CoroutineScope)scope, (Continuation)continuation)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // A failed resume result is rethrown here, before any work on the renderer.
      ResultKt.throwOnFailure(result);
      UpnpClient client = UpnpClient.INSTANCE;
      // invokeAction gets no continuation, so it runs to completion inside this single step and
      // its return value becomes the coroutine result.
      return client.invokeAction(resolver, url, headers);
   }
}
