/*
 * Groups the host's duties into the adapter link (sendCommand, connection and activation state),
 * ECU choice by category and index with its element list, session and diagnostic flags, and
 * settings getters. The fuel-setting getters return the same quantities, all as double, that ECU's
 * fuel setters such as setEngineDisplacement and setCylindersCount take.
 */
package com.bridavan.elmscantoyota;

import java.util.ArrayList;

/**
 * What the screens ask of the activity that hosts them: the adapter link, the ECU, the settings and
 * the navigation between screens.
 */
public interface ActivityCallbacks {

    void sendCommand(String command, int screen);

    boolean isConnected();

    boolean isActivated();

    boolean isDrawerOpen();

    void setCurrentScreen(int screen);

    void showInfoFragment();

    void showToast(String text, int duration);

    void selectEcu(int category, int ecu);

    ECU getEcu();

    int getSelectedCategory();

    int getSelectedEcu();

    ArrayList<ECU.ECUElement> getEcuElements();

    void setSessionLive(boolean sessionLive);

    boolean isSessionLive();

    void setDiagnosticMode(boolean diagnosticMode);

    boolean isDiagnosticMode();

    int getConnectionMode();

    boolean isOverheatAlarmEnabled();

    int getAverageMode();

    int getFuelConsumptionType();

    double getEngineDisplacement();

    double getCylinderCount();

    double getInjectionPerRevolution();

    double getInjectorPerformance();

    double getLoadCoefficient();

    double getVolumetricEfficiency();

    double getStoichiometricFactor();

    void applyLanguage();
}
