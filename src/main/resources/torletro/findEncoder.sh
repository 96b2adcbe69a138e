#!/bin/sh
# Prints the device node of the mounted link volume, such as /dev/disk2s1.
mount | grep -E ' on /Volumes/(IR ENCODER|USB STATION|WEB STATION|KEY VAULT1|RFID READER|USBKey|CyberKey) \(' | head -n 1 | cut -d ' ' -f 1
