package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The ECU class on reply texts as the adapter sends them, and its fuel and unit arithmetic. */
@RunWith(RobolectricTestRunner.class)
public class EcuTest {

    private static final String KWP_BLOCK = "BUS INIT: ...OK\r91 F1 10 61 01 44 0E 10 00 31 01 0C 9A 46 01 86 31 5A 00 8D 13\r\r";

    private ECU ecu(String file) {
        return new ECU(RuntimeEnvironment.getApplication(), file);
    }

    @Test
    public void extendedCheckReadsKLineBlockAndRejectsItAsCan() {
        ECU ecu = ecu("engine_kwp2000.json");
        ecu.setupCANProtocol(true);
        ecu.compilePID(ecu.getSendForExtendedPIDs(), KWP_BLOCK);
        assertNotEquals(0, ecu.getCompilePIDStatus());
        ecu.setupCANProtocol(false);
        ecu.compilePID("2101", KWP_BLOCK);
        assertEquals(0, ecu.getCompilePIDStatus());
        ecu.setupExtendedPIDs();
        assertEquals("28", ecu.getElementById(101).value);
        assertEquals("900", ecu.getElementById(102).value);
        assertEquals("2.68", ecu.getElementById(105).value);
        assertEquals(105, ecu.getParameterID(6));
        assertTrue(ecu.isActiveTestsSupported());
        assertEquals("900 rpm", ecu.getValueForTestID(1, 30));
    }

    @Test
    public void canMultiFrameVinWithAndWithoutHeaders() {
        ECU ecu = ecu("generic_obd2.json");
        ecu.setupCANProtocol(true);
        ecu.compilePID("0902", "7E8 10 14 49 02 01 30 53 4D\r7E8 21 45 41 31 35 4B 58 35\r7E8 22 54 30 31 32 33 34 35\r\r");
        assertEquals(0, ecu.getCompilePIDStatus());
        assertEquals("0SMEA15KX5T012345", ecu.getVIN());
        ecu.compilePID("0904", "013\r0: 49 04 01 53 45 31\r1: 38 41 30 34 31 32 00\r2: 00 00 00 00 00 00 00\r\r");
        assertEquals("SE18A0412", ecu.getCalibrationID());
        ecu.setModelAndEngineNameAuto();
        assertEquals("EA15", ecu.getModelCode());
        assertEquals(1796, ecu.getEngineDisplacement());
    }

    @Test
    public void failedRepliesGiveNonZeroStatus() {
        ECU ecu = ecu("engine_kwp2000.json");
        ecu.compilePID("010C", "NO DATA\r\r");
        assertNotEquals(0, ecu.getCompilePIDStatus());
        ecu.compilePID("2101", "83 F1 10 7F 21 12 36\r\r");
        assertNotEquals(0, ecu.getCompilePIDStatus());
        ecu.compilePID("010C", "83 F1 10 41 0D 20 F2\r\r");
        assertNotEquals(0, ecu.getCompilePIDStatus());
        ecu.compilePID("0133", "83 F1 10 41 33 63 83\r\r");
        assertNotEquals(0, ecu.getCompilePIDStatus());
    }

    @Test
    public void dtcsFromCanAndKLineInSaeForm() {
        ECU ecu = ecu("generic_obd2.json");
        ecu.setupCANProtocol(true);
        ecu.compilePID("03", "7E8 06 43 02 01 33 C1 00 00\r\r");
        assertEquals(Arrays.asList(0x0133, 0xC100), ecu.getCurrentDtcs());
        ecu.setupCANProtocol(false);
        ecu.compilePID("07", "47 01 71 00 00 00 00\r\r");
        ecu.compilePID("020200", "42 02 00 03 00\r\r");
        ecu.compilePID("0101", "41 01 82 07 65 00\r\r");
        assertEquals(Arrays.asList(0x0171), ecu.getPendingDtcs());
        assertEquals("P0300", ecu.getDTCCode(ecu.getFreezeFrameDtcs().get(0)));
        assertEquals("U0100", ecu.getDTCCode(0xC100));
        assertEquals("System Too Lean (Bank 1)", ecu.getDTCDescription(0x0171));
        assertEquals("No description available", ecu.getDTCDescription(0x4123));
        assertTrue(ecu.getMILLamp());
        assertEquals("2 stored codes", ecu.getDTCString());
    }

    @Test
    public void supportedPidBitmapChoosesSensors() {
        ECU ecu = ecu("generic_obd2.json");
        ecu.setupCANProtocol(true);
        ecu.compilePID("0100", "7E8 06 41 00 9E 3F 90 01 00\r\r");
        ecu.setupStandardPIDs();
        assertTrue(ecu.getElementById(7).supported);
        assertFalse(ecu.getElementById(5).supported);
        assertFalse(ecu.getElementById(14).supported);
        assertEquals(12, ecu.getSensors().size());
    }

    @Test
    public void litersPerHourForEachTechnique() {
        ECU ecu = ecu("generic_obd2.json");
        ecu.setStoichiometricFactor(14.7);
        ecu.setMAF(10);
        assertEquals(3.323, ecu.getLitersPerHour(), 0.001);
        ecu.setFuelConsumptionTechnique(1);
        ecu.setRPM(2000);
        ecu.setMAP(50);
        ecu.setIntakeAirTemp(25);
        ecu.setVolumetricEfficiency(80);
        ecu.setEngineDisplacement(2000);
        assertEquals(5.178, ecu.getLitersPerHour(), 0.001);
        ecu.setFuelConsumptionTechnique(2);
        ecu.setRPM(3000);
        ecu.setCalcLoad(50);
        ecu.setEngineLoadCoefficient(1);
        assertEquals(9.836, ecu.getLitersPerHour(), 0.001);
        ecu.setFuelConsumptionTechnique(3);
        ecu.setRPM(2000);
        ecu.setInjectorPulseWidth(3);
        ecu.setInjectorPerformance(200);
        ecu.setInjectionPerRevolution(0.5);
        ecu.setCylindersCount(4);
        assertEquals(2.4, ecu.getLitersPerHour(), 0.001);
    }

    @Test
    public void speedAndTemperatureInSettingsUnits() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("speed_units", "1").putString("temperature_units", "1").commit();
        ECU ecu = ecu("generic_obd2.json");
        ecu.compilePID("010D", "41 0D 64\r\r");
        ecu.compilePID("0105", "41 05 82\r\r");
        assertEquals("62", ecu.getElementById(8).value);
        assertEquals("mph", ecu.getElementById(8).unit);
        assertEquals("194", ecu.getElementById(2).value);
    }
}
