/*
 * Annotation stroke command holding a color, a target user and points. It is wrapped in a
 * CFCCommand for sending, or parsed back from XML through the shared serializer manager.
 */
package com.intel.unite.unite3.Libs.Protocol;

import android.graphics.Point;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCAnnotationStroke extends CFCCommand {

    public int ARGBColor;
    public UUID TargetUserId;
    public List<Point> Points;

    public CFCAnnotationStroke() {
        // Registers the simple class name as an XML alias each time an instance is built, so
        // fromXML can map the element back to this class.
        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());
    }

    private byte[] ToBytes() {
        return SerializationUtils.serialize(this.getClass());
    }

    public static CFCAnnotationStroke FromBytes(byte[] bytes) {
        return deserialize(bytes);
    }

    public CFCCommand ToCommand() {
        CFCCommand command = new CFCCommand();
        // Tags the wrapper with the viewer draw-stroke command id.
        command.CommandId = (CFCCommands.CFC_VIEWER_DRAW_STROKE).getValue();
        command.Data = ToBytes();
        return command;
    }

    public static CFCAnnotationStroke ToCommand(String xml) {
        XMLSerlizerManager xMLSerlizerManager = XMLSerlizerManager.getInstance();

        // The cast throws ClassCastException if the XML describes another registered class.
        return (CFCAnnotationStroke) xMLSerlizerManager.fromXML(xml);
    }

    public byte[] ToData(){
        // Hands this instance to the base class serializer.
        return super.ToData(this);
    }
}
