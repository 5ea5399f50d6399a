/*
 * Builds request URLs by turning calls on the UrlPathDefine interface into strings through a
 * dynamic proxy. Each interface method carries a DefUrl or DefPath annotation, and the proxy
 * handler reads it at call time, picks the scheme and fills the method's arguments into the
 * annotated pattern with String.format. DefUrl addresses hold a complete host and path, while
 * DefPath values are appended to the mutable server host. setServerHost therefore affects only
 * DefPath methods, and the change applies on the next call without rebuilding the proxy. Callers
 * reach the single shared proxy through get().
 */
package com.tencent.tcgsdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * @Description：服务器地址统一管理处
 **/
public class ServerProvider {
    /**
     * 测试环境
     */
    public static final String TEST_SERVER_HOST = "staging.play-service.example";
    /**
     * 正式环境
     */
    public static final String DEFAULT_SERVER_HOST = "play-service.example";

    public static final String SCHEME_HTTPS = "https://";

    /**
     * 服务器域名
     */
    private static String sServerAddress = DEFAULT_SERVER_HOST;
    /**
     * Built once during class initialization. Because the handler reads sServerAddress on every
     * call rather than capturing it, this one proxy serves all later host changes.
     */
    @NonNull
    private static final UrlPathDefine sUrlAddressDefineProxy = createAddressDefineProxy();


    /**
     * 请求服务器地址定义类型
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DefUrl {
        /**
         * Used instead of the default https scheme when it is not empty.
         */
        @NonNull
        String scheme() default "";

        /**
         * Full host and path as a String.format pattern, whose specifiers are filled in order by
         * the method's arguments.
         */
        @NonNull
        String address() default "";

        @NonNull
        String serverHost() default "";
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DefPath {
        /**
         * Path pattern appended after the https scheme and the current server host, formatted with
         * the method's arguments.
         */
        @NonNull
        String value() default "";
    }

    public interface UrlPathDefine {


        @DefUrl(
                scheme = SCHEME_HTTPS,
                address = "stats.play-service.example/report_metric_bulk"
        )
        @NonNull
        String reportBulkProxy();


        @DefUrl(
                scheme = SCHEME_HTTPS,
                address = "relay.play-service.example/reconnect?host=%s&port=%d&token=%s&uid=%s"
        )
        @NonNull
        String reconnectUrl(String host, long port, String token, String uid);

        @DefUrl(
                scheme = SCHEME_HTTPS,
                address = "stats.play-service.example/report_log_bulk"
        )
        @NonNull
        String reportLogs();
    }

    @NonNull
    public static UrlPathDefine get() {
        return sUrlAddressDefineProxy;
    }

    /**
     * Only DefPath methods read this host. Nothing checks the value, so a null host would be
     * appended as the text "null".
     */
    public static void setServerHost(String host) {
        sServerAddress = host;
    }


    @NonNull
    private static String getScheme() {
        return SCHEME_HTTPS;
    }

    @NonNull
    private static UrlPathDefine createAddressDefineProxy() {
        ClassLoader loader = UrlPathDefine.class.getClassLoader();
        // Throwing here aborts class initialization, so every later use of ServerProvider fails as
        // well.
        if (loader == null) {
            throw new RuntimeException("Cannot get getClassLoader for ServerProvider.");
        }
        return (UrlPathDefine) Proxy.newProxyInstance(loader,
                        new Class[]{UrlPathDefine.class},
                        new InvocationHandler() {
                            @Override
                            @Nullable
                            public Object invoke(Object proxy, @NonNull Method method,
                                    Object... args)
                                    throws Throwable {
                                // Object methods such as toString and hashCode are forwarded to
                                // the handler itself rather than being formatted as URLs.
                                if (method.getDeclaringClass() == Object.class) {
                                    return method.invoke(this, args);
                                }
                                StringBuilder addressSb = new StringBuilder();
                                Annotation[] annotations = method.getAnnotations();
                                // Annotations are handled in the order reflection returns them,
                                // and each matching one appends to the same builder. A method with
                                // neither annotation therefore yields an empty string.
                                for (Annotation annotation : annotations) {
                                    if (annotation instanceof DefUrl) {
                                        DefUrl addr = ((DefUrl) annotation);
                                        String scheme = addr.scheme();
                                        if (TextUtils.isEmpty(scheme)) {
                                            scheme = getScheme();
                                        }
                                        addressSb
                                                .append(scheme)
                                                .append(String.format(addr.address(), args));
                                    } else if (annotation instanceof DefPath) {
                                        DefPath addr = ((DefPath) annotation);
                                        addressSb
                                                .append(getScheme())
                                                .append(sServerAddress)
                                                .append(String.format(addr.value(), args));
                                    }
                                }
                                return addressSb.toString();
                            }
                        });
    }

}
