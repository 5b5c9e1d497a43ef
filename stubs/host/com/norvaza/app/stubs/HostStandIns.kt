/*
 * Starts the host stand-ins (DriveStandIn for Drive and userinfo, TeamBridgeStandIn for the team
 * bridge) on free ports of 127.0.0.1, once per class loader, and points the app's address settings
 * (JVM system properties) at them. Tests call HostStandIns.start(); main() is the start command
 * for a run by hand and prints the addresses and an access token of the default account.
 */
package com.norvaza.app.stubs

object HostStandIns {
    val drive = DriveStandIn()
    val bridge = TeamBridgeStandIn(drive)

    @JvmStatic @Synchronized
    fun start(): HostStandIns {
        val drivePort = drive.start()
        val bridgePort = bridge.start()
        System.setProperty("norvaza.driveApi", "http://127.0.0.1:$drivePort/drive/v3")
        System.setProperty("norvaza.driveUploadApi", "http://127.0.0.1:$drivePort/upload/drive/v3")
        System.setProperty("norvaza.userinfoUrl", "http://127.0.0.1:$drivePort/oauth2/v2/userinfo")
        System.setProperty("norvaza.bridgeUrl", "http://127.0.0.1:$bridgePort${TeamBridgeStandIn.PATH}")
        return this
    }

    /** Empties the Drive store, the teams and plans, and the accounts, tokens and consents. */
    @JvmStatic
    fun reset() {
        drive.reset(); bridge.reset(); StandInAccounts.reset()
    }

    /** The Google account the device's user signs in with from now on. */
    @JvmStatic
    fun useAccount(email: String, name: String) = StandInAccounts.useAccount(email, name)

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        listOf("norvaza.driveApi", "norvaza.driveUploadApi", "norvaza.userinfoUrl", "norvaza.bridgeUrl")
            .forEach { println("-D$it=${System.getProperty(it)}") }
        val account = StandInAccounts.deviceAccount
        println("token of ${account.email}: ${StandInAccounts.issueAccessToken(account.email)}")
    }
}
