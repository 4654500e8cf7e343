/*
 * Exercises ECU directly, without any screen. Replies are fed to compilePID as raw adapter text
 * with \r line ends, and the test reads back the status and the decoded fields. Each test builds a
 * fresh ECU from a named JSON definition, so nothing carries between tests. Inside one test, the
 * setters and compiled replies add up.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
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

    /**
     * Robolectric's application supplies a real Context, and the file name is passed through as
     * the ECU's definition.
     */
    private ECU ecu(String file) {
        return new ECU(RuntimeEnvironment.getApplication(), file);
    }

    @Test
    public void canMultiFrameWithoutHeaders() {
        ECU ecu = ecu("generic_obd2.json");
        // CAN mode is set before compilePID. The reply below comes as frames numbered 0: to 2:
        // after a first line, and the test expects them joined into one calibration ID.
        ecu.setupCANProtocol(true);
        ecu.compilePID("0904", "013\r0: 49 04 01 53 45 31\r1: 38 41 30 34 31 32 00\r2: 00 00 00 00 00 00 00\r\r");
        assertEquals(ECU.OK, ecu.getCompilePIDStatus());
        assertEquals("SE18A0412", ecu.getCalibrationID());
    }

    @Test
    public void failedRepliesGiveNonZeroStatus() {
        ECU ecu = ecu("engine_kwp2000.json");
        // Four kinds of failure, each expected to leave a status other than OK: NO DATA, a 7F
        // negative response, a reply naming PID 0D to a request for 0C, and a reply whose last
        // byte is not the low byte of the sum of the others. Those others sum to 0x25B, so 5B
        // would match.
        ecu.compilePID("010C", "NO DATA\r\r");
        assertNotEquals(ECU.OK, ecu.getCompilePIDStatus());
        ecu.compilePID("2101", "83 F1 10 7F 21 12 36\r\r");
        assertNotEquals(ECU.OK, ecu.getCompilePIDStatus());
        ecu.compilePID("010C", "83 F1 10 41 0D 20 F2\r\r");
        assertNotEquals(ECU.OK, ecu.getCompilePIDStatus());
        ecu.compilePID("0133", "83 F1 10 41 33 63 83\r\r");
        assertNotEquals(ECU.OK, ecu.getCompilePIDStatus());
    }

    @Test
    public void dtcsFromKLineInSaeForm() {
        ECU ecu = ecu("generic_obd2.json");
        // In SAE form, the code bytes 01 71 read as P0171 and 03 00 as P0300. In the 0101 reply,
        // 0x82 has bit 7 set for the lamp and 2 in its low seven bits for the code count.
        ecu.compilePID("07", "47 01 71 00 00 00 00\r\r");
        ecu.compilePID("020200", "42 02 00 03 00\r\r");
        ecu.compilePID("0101", "41 01 82 07 65 00\r\r");
        assertEquals(Arrays.asList(0x0171), ecu.getPendingDtcs());
        assertEquals("P0300", ecu.getDTCCode(ecu.getFreezeFrameDtcs().get(0)));
        // The top two bits of 0xC100 are 11, which SAE form writes as U, leaving 0100.
        assertEquals("U0100", ecu.getDTCCode(0xC100));
        assertEquals("System Too Lean (Bank 1)", ecu.getDTCDescription(0x0171));
        assertEquals("No description available", ecu.getDTCDescription(0x4123));
        assertTrue(ecu.getMILLamp());
        assertEquals("2 stored codes", ecu.getDTCString());
    }

    @Test
    public void litersPerHourForEachTechnique() {
        ECU ecu = ecu("generic_obd2.json");
        ecu.setStoichiometricFactor(14.7);
        // Setters stay in force when the technique changes, so each later block sets only the
        // inputs it adds. Reordering these lines changes which values each technique sees.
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
        // Value 1 is stored for both unit keys before the ECU is built and its replies are
        // compiled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("speed_units", "1").putString("temperature_units", "1").commit();
        ECU ecu = ecu("generic_obd2.json");
        ecu.compilePID("010D", "41 0D 64\r\r");
        ecu.compilePID("0105", "41 05 82\r\r");
        // 0x64 is 100 km/h, shown as 62 with the unit mph. 0x82 minus 40 is 90 °C, shown as 194
        // °F.
        assertEquals("62", ecu.getElement(8).value);
        assertEquals("mph", ecu.getElement(8).unit);
        assertEquals("194", ecu.getElement(2).value);
    }
}
