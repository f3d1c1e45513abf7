/*
 * Busy-wait gate whose flag starts set, so the first lock() spins until another thread calls
 * unlock().
 */
package com.valletor.newiot.util;

/**
 * 自旋锁
 */
public class SpinLock {
    private volatile boolean isLock = true;
    // 自旋等待，直到其他线程调用 unlock()
    public void lock() {
        while(isLock){
        }
        isLock = true;
    }
    public void unlock() {
        isLock = false;
    }

}
