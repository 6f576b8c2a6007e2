// Stand-in for the platform: marks a type or member as part of the public SDK.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkPublic {
}
