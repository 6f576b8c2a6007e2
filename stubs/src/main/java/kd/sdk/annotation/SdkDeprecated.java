// Stand-in for the platform: marks a type or member of the SDK as deprecated.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkDeprecated {
}
