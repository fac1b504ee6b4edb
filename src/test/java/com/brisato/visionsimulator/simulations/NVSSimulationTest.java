/*
 * Pins how NVSSimulation turns a severity of 0 to 100 into filter values: a lagged linear ramp, a
 * three-point curve, and their effect on two simulations' private fields. It also covers random
 * floater choice and drives every simulation through every severity.
 */
package com.brisato.visionsimulator.simulations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brisato.visionsimulator.stubs.GLTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The severity rules that every simulation's filter parameters rest on. */
@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NVSSimulationTest {

    private final NVSSimulation sim = NVSSimulation.NVSSimulations[0];
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // NVSSimulations and getInstance are static, so they outlive a single test; @After runs
        // destroyAll even when a test fails.
        NVSSimulation.destroyAll();
    }

    @Test
    public void valueWithInitialFollowsLagAndClampsBothWays() {
        assertEquals(0.5f, sim.getValueWithInitial(0f, 1f, 50, 0f), 1e-5f);
        // Below the lag the initial value holds; from the lag on it rises to the terminal value.
        assertEquals(0f, sim.getValueWithInitial(0f, 1f, 10, 0.25f), 1e-5f);
        assertEquals(0f, sim.getValueWithInitial(0f, 1f, 25, 0.25f), 1e-5f);
        // With lag 0.24 the ramp spans severities 24 to 100, so 62 is (62 − 24) / 76 = 0.5 of the
        // way from 0 to 1.
        assertEquals(0.5f, sim.getValueWithInitial(0f, 1f, 62, 0.24f), 1e-5f);
        assertEquals(1f, sim.getValueWithInitial(0f, 1f, 100, 0.25f), 1e-5f);
        // A falling range is bounded by its two ends too.
        assertEquals(1f, sim.getValueWithInitial(1f, 0.7f, 0, 0.5f), 1e-5f);
        assertEquals(0.85f, sim.getValueWithInitial(1f, 0.7f, 50, 0f), 1e-5f);
        // Severity 120 lies past 100, so the value is held at the terminal 0.7 rather than carried
        // on to 1 − 0.3 × 1.2 = 0.64.
        assertEquals(0.7f, sim.getValueWithInitial(1f, 0.7f, 120, 0f), 1e-5f);
    }

    @Test
    public void valueForInputInterpolatesAndHoldsItsEnds() {
        // The domain entries, scaled by 100, are the severities 20, 60 and 100, where the three
        // values apply exactly; inputs below 20 or above 100 keep the value at the nearest end.
        float[] domain = {0.2f, 0.6f, 1f};
        assertEquals(0.3f, sim.getValueForInput(10, domain, 0.3f, 0.8f, 0.1f), 1e-5f);
        assertEquals(0.3f, sim.getValueForInput(20, domain, 0.3f, 0.8f, 0.1f), 1e-5f);
        assertEquals(0.8f, sim.getValueForInput(60, domain, 0.3f, 0.8f, 0.1f), 1e-5f);
        assertEquals(0.1f, sim.getValueForInput(100, domain, 0.3f, 0.8f, 0.1f), 1e-5f);
        assertEquals(0.1f, sim.getValueForInput(130, domain, 0.3f, 0.8f, 0.1f), 1e-5f);
        // The parabola through the three points, and the same from an array.
        float expected = 0.3f * 0.375f + 0.8f * 0.75f + 0.1f * -0.125f;
        // The weights are the quadratic Lagrange basis at 0.4: (0.4 − 0.6)(0.4 − 1) / ((0.2 −
        // 0.6)(0.2 − 1)) = 0.375, and likewise 0.75 and −0.125, which sum to 1.
        assertEquals(expected, sim.getValueForInput(40, domain, 0.3f, 0.8f, 0.1f), 1e-5f);
        assertEquals(expected, sim.getValueForInput(40, domain, new float[]{0.3f, 0.8f, 0.1f}), 1e-5f);
    }

    @Test
    public void diabeticMacularEdemaMapsSeverityToItsBulges() {
        NVSDME dme = NVSSimulation.getInstance(NVSDME.class);
        // getFilter runs before any setSeverity and builds the chain whose bulge fields the
        // assertions below read.
        dme.getFilter(context);
        // Bulges 3 and 4 start at their lags, 45 and 60, and reach their mid values halfway to 100.
        dme.setSeverity(45);
        assertEquals(0f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(dme, "bulge3"), "mScale"), 1e-4f);
        dme.setSeverity(80);
        assertEquals(0.3f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(dme, "bulge4"), "mScale"), 1e-4f);
        dme.setSeverity(100);
        // Bulge4 goes from 0.3 at severity 80 down to 0.05 at 100, so its scale falls after the
        // midpoint.
        assertEquals(0.05f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(dme, "bulge4"), "mScale"), 1e-4f);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(dme, "bulge3"), "mScale"), 1e-4f);
    }

    @Test
    public void macularNeovascularisationBlursItsPeripheryByItsInitialSize() {
        NVSMCNV mcnv = NVSSimulation.getInstance(NVSMCNV.class);
        mcnv.getFilter(context);
        // This is read straight after getFilter, with no severity set, so 2 is the blur size the
        // chain is built with.
        Object blur = ReflectionHelpers.getField(ReflectionHelpers.getField(mcnv, "peripheralBlur"), "mBlur");
        assertEquals(2f, (float) ReflectionHelpers.getField(blur, "mBlurSize"), 1e-6f);
    }

    @Test
    public void randomFloatersComeWithHardAndSoftEdges() {
        int hard = 0;
        for (int i = 0; i < 200; i++) {
            // The assertion needs at least one name starting with floaterhard and at least one
            // other among the 200 draws.
            if (context.getResources().getResourceEntryName(sim.getRandomFloaterImageWithHardEdges(false)).startsWith("floaterhard")) {
                hard++;
            }
        }
        assertTrue("hard: " + hard, hard > 0 && hard < 200);
    }

    @Test
    public void everySimulationBuildsItsChainAndTakesEverySeverity() {
        for (NVSSimulation simulation : NVSSimulation.NVSSimulations) {
            assertNotNull(simulation.getFilter(context));
            for (int severity = 0; severity <= 100; severity++) {
                simulation.setSeverity(severity);
            }
        }
    }
}
