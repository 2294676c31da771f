package com.garvarel;

public interface OnSdkStatusListener {
    void OnHALCallback(int CmdId, int ErrorCode);
}
