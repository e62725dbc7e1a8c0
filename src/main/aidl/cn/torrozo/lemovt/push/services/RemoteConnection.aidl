package cn.torrozo.lemovt.push.services;

interface RemoteConnection {
    String getProcessName();
}
