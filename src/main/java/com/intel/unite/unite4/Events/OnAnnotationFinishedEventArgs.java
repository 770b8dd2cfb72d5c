/*
 * Carries the ScreenSharingAnnotation for OnAnnotationFinished listeners in a final field set once
 * by the constructor.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Models.ScreenSharingAnnotation;

public class OnAnnotationFinishedEventArgs extends EventArgsBase
{
    public final ScreenSharingAnnotation Annotation;

    public OnAnnotationFinishedEventArgs(ScreenSharingAnnotation annotation) { Annotation = annotation; }
}
