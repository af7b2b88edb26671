/*
 * Sends Marlin printer commands for callers. Each static method looks up the printer's
 * SerialConnection by UUID, builds one or more command handler objects and passes them to
 * waitToSendCommand one after another. Methods that depend on a motion mode send a mode handler
 * first, so the move is read under the mode set just before it. The class holds no state, and its
 * constructor does nothing.
 */
package com.lanvodex.printer;

import com.lanvodex.printer.commandHandlers.MarlinDefaultHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinAutoHomeHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinExtruderModeHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinMoveAxisHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinMoveExtruderAxisHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinPositionModeHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinSetFanSpeedHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinSetTempHandler;
import com.lanvodex.printer.commandHandlers.specific.MarlinToggleStepperHandler;
import com.lanvodex.printer.commands.HeatingElement;
import com.fazecast.jSerialComm.SerialPortIOException;

public class PrinterManagerParams {

    public PrinterManagerParams()
    {

    }

    // TOGGLE STEPPER MOTORS
    public static void toggleStepperMotors(String printerUUID, boolean isEnable) throws SerialPortIOException{

        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

        MarlinToggleStepperHandler stepperHandler = new MarlinToggleStepperHandler(isEnable);

        conn.waitToSendCommand(stepperHandler);

    }

    public static void moveAxis(String printerUUID, double x, double y, double z, int feedRate, Boolean isRelativePos) throws SerialPortIOException{

        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

        // The positioning-mode handler goes out before the move so x, y and z are read as relative
        // offsets or absolute coordinates according to isRelativePos. Sent after the move, it
        // would leave the move running under whatever mode the printer had before.
        MarlinPositionModeHandler modeHandler = new MarlinPositionModeHandler(isRelativePos);

        conn.waitToSendCommand(modeHandler);

        MarlinMoveAxisHandler moveHandler = new MarlinMoveAxisHandler(x,y,z,feedRate);

        conn.waitToSendCommand(moveHandler);

    }

    public static void autoHome(String printerUUID, String axis) throws SerialPortIOException {


        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

        MarlinAutoHomeHandler homeHandler = new MarlinAutoHomeHandler(axis);

        conn.waitToSendCommand(homeHandler);

    }

    public static void sendCommand(String printerUUID, String command) throws SerialPortIOException{
        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

        // A newline is appended so the raw command reaches the printer as a terminated line, e.g.
        // "M105" is sent as "M105\n". Callers pass the command without one.
        MarlinDefaultHandler defaultHandler = new MarlinDefaultHandler(command+"\n");

        conn.waitToSendCommand(defaultHandler);

    }

    public static void setTemperature(String printerUUID, HeatingElement element, double temp) throws SerialPortIOException{
        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

        // The target is rounded to a whole degree with Math.round: 204.4 becomes 204 and 204.5
        // becomes 205.
        MarlinSetTempHandler setTempHandler = new MarlinSetTempHandler(element, (int) Math.round(temp));

        conn.waitToSendCommand(setTempHandler);

    }

    public static void setFanSpeed(String printerUUID, int fanSpeedPercentage) throws SerialPortIOException{
        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

        MarlinSetFanSpeedHandler fanSpeedHandler = new MarlinSetFanSpeedHandler(fanSpeedPercentage);

        conn.waitToSendCommand(fanSpeedHandler);

    }

    public static void moveE(String printerUUID, double e) throws SerialPortIOException{
        SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

        // The extruder is put in relative mode so e is a distance from the current filament
        // position rather than a target coordinate.
        MarlinExtruderModeHandler relEModeHandler = new MarlinExtruderModeHandler(true);

        conn.waitToSendCommand(relEModeHandler);

        MarlinMoveExtruderAxisHandler eAxisHandler = new MarlinMoveExtruderAxisHandler(e);

        conn.waitToSendCommand(eAxisHandler);

        // Afterwards the extruder is set back to absolute mode, whatever mode it had before moveE.
        // If sending the move throws, this step is not reached and relative mode stays set.
        MarlinExtruderModeHandler absEModeHandler = new MarlinExtruderModeHandler(false);

        conn.waitToSendCommand(absEModeHandler);

    }

}
