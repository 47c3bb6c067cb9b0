/*
 * Device stand-in (stubs/): plays the bootloader side of the two devices that
 * the updater programs, in place of the USB hardware these machines lack.
 * Built as libhidapi-hidraw.so (the hidapi calls of hid.HIDCore: HID device
 * 0x3112:0x0122) and as libusb-0.1.so.4 (the libusb-0.1 calls of Debian's
 * libusbJava.so: bulk device 0x3112:0x0103), both put first with
 * LD_LIBRARY_PATH. The image received is written to $STANDIN_IMAGE; a factory
 * reset creates $STANDIN_RESET.
 */
#include <usb.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <wchar.h>

#define VID 0x3112
#define HID_PID 0x0122
#define BULK_PID 0x0103
#define PACKET 64
#define BULK_BLOCK 4096
#define MAX_ANSWERS 64

enum { IDLE, SIZE, DATA };

/* One device side: its protocol state, the image it gets and its answers. */
struct side {
	int state, size, got, blocks, due;
	unsigned char image[1 << 20];
	unsigned char answers[MAX_ANSWERS][PACKET];
	int head, count;
};

static struct side hid, bulk;
static char last_error[128] = "";

static void reset(struct side *s)
{
	s->state = IDLE;
	s->head = s->count = 0;
}

/* Queues an answer; a full queue drops it, as the unread answers keep their order. */
static void answer(struct side *s, const unsigned char *packet, int len)
{
	unsigned char *a = s->answers[(s->head + s->count) % MAX_ANSWERS];
	if (s->count == MAX_ANSWERS)
		return;
	memset(a, 0, PACKET);
	memcpy(a, packet, len);
	s->count++;
}

static void answer_cmd(struct side *s, unsigned char cmd)
{
	answer(s, &cmd, 1);
}

/* Next queued answer, or NULL after waiting timeout ms: an empty read times out. */
static unsigned char *next_answer(struct side *s, int timeout)
{
	unsigned char *a;
	if (s->count == 0) {
		usleep((timeout > 0 ? timeout : 1) * 1000);
		snprintf(last_error, sizeof last_error, "timeout");
		return NULL;
	}
	a = s->answers[s->head];
	s->head = (s->head + 1) % MAX_ANSWERS;
	s->count--;
	return a;
}

/* The size comes least significant byte first; due is the number of blocks that follow. */
static void set_size(struct side *s, const unsigned char *p, int block, int extra)
{
	s->size = p[0] | p[1] << 8 | p[2] << 16 | p[3] << 24;
	if (s->size < 0 || s->size > (int)sizeof s->image)
		s->size = 0;
	s->got = 0;
	s->blocks = 0;
	s->due = (s->size + extra) / block;
	s->state = DATA;
	answer_cmd(s, 's');
}

/* Stores a block up to the size; returns 1 when the last block is in. */
static int store(struct side *s, const unsigned char *p, int len)
{
	int n = s->size - s->got < len ? s->size - s->got : len;
	FILE *f;
	const char *name = getenv("STANDIN_IMAGE");
	if (n > 0) {
		memcpy(s->image + s->got, p, n);
		s->got += n;
	}
	if (++s->blocks < s->due)
		return 0;
	s->state = IDLE;
	if (name && (f = fopen(name, "wb"))) {
		fwrite(s->image, 1, s->got, f);
		fclose(f);
	}
	fprintf(stderr, "standin: image of %d bytes received in %d blocks\n", s->got, s->blocks);
	return 1;
}

/* 'F': back to the factory configuration, told on stderr and by creating $STANDIN_RESET. */
static void factory_reset(struct side *s)
{
	FILE *f;
	const char *name = getenv("STANDIN_RESET");
	if (name && (f = fopen(name, "w")))
		fclose(f);
	fprintf(stderr, "standin: factory reset\n");
	answer_cmd(s, 'k');
}

/* hidapi: HID device 0x3112:0x0122, 65-byte output reports, 64-byte input reports. */
typedef struct side hid_device;

hid_device *hid_open(unsigned short vendor_id, unsigned short product_id, const wchar_t *serial)
{
	if (vendor_id != VID || product_id != HID_PID) {
		snprintf(last_error, sizeof last_error, "no such device");
		return NULL;
	}
	reset(&hid);
	return &hid;
}

void hid_close(hid_device *dev)
{
}

int hid_write(hid_device *dev, const unsigned char *data, size_t length)
{
	const unsigned char *p = data + 1;
	unsigned char report[PACKET] = { 0 };
	if (dev != &hid || length < 2)
		return -1;
	memcpy(report, p, length - 1 < PACKET ? length - 1 : PACKET);
	if (hid.state == SIZE) {
		set_size(&hid, report, PACKET, PACKET - 1);
	} else if (hid.state == DATA) {
		answer_cmd(&hid, 's');
		store(&hid, report, PACKET);
	} else if (report[0] == 'P' || report[0] == 'b') {
		answer_cmd(&hid, 'k');
	} else if (report[0] == 'F') {
		factory_reset(&hid);
	} else if (report[0] == 'p') {
		answer_cmd(&hid, 'k');
		hid.state = SIZE;
	} else {
		answer(&hid, report, PACKET);
	}
	return (int)length;
}

int hid_read_timeout(hid_device *dev, unsigned char *data, size_t length, int milliseconds)
{
	unsigned char *a;
	if (dev != &hid)
		return -1;
	if (!(a = next_answer(&hid, milliseconds)))
		return 0;
	memcpy(data, a, length < PACKET ? length : PACKET);
	return length < PACKET ? (int)length : PACKET;
}

const wchar_t *hid_error(hid_device *dev)
{
	static wchar_t text[128];
	swprintf(text, 128, L"%s", last_error);
	return text;
}

/* libusb-0.1: bulk device 0x3112:0x0103, configuration 1, interface 0, EP 0x82 in, 0x05 out. */
static struct usb_endpoint_descriptor endpoints[2] = {
	{ USB_DT_ENDPOINT_SIZE, USB_DT_ENDPOINT, 0x82, USB_ENDPOINT_TYPE_BULK, PACKET },
	{ USB_DT_ENDPOINT_SIZE, USB_DT_ENDPOINT, 0x05, USB_ENDPOINT_TYPE_BULK, PACKET },
};
static struct usb_interface_descriptor altsetting = {
	USB_DT_INTERFACE_SIZE, USB_DT_INTERFACE, 0, 0, 2, USB_CLASS_VENDOR_SPEC, 0, 0, 0, endpoints
};
static struct usb_interface interface = { &altsetting, 1 };
static struct usb_config_descriptor config = {
	USB_DT_CONFIG_SIZE, USB_DT_CONFIG, USB_DT_CONFIG_SIZE + USB_DT_INTERFACE_SIZE + 2 * USB_DT_ENDPOINT_SIZE,
	1, 1, 0, 0x80, 50, &interface
};
static struct usb_bus bus;
static struct usb_device device;
struct usb_bus *usb_busses;

void usb_init(void)
{
	if (usb_busses)
		return;
	strcpy(bus.dirname, "001");
	bus.devices = &device;
	bus.location = 1;
	strcpy(device.filename, "002");
	device.bus = &bus;
	device.descriptor = (struct usb_device_descriptor){
		USB_DT_DEVICE_SIZE, USB_DT_DEVICE, 0x0200, 0, 0, 0, PACKET, VID, BULK_PID, 0x0100, 0, 0, 0, 1
	};
	device.config = &config;
	device.devnum = 2;
	usb_busses = &bus;
}

void usb_set_debug(int level)
{
}

int usb_find_busses(void)
{
	usb_init();
	return 0;
}

int usb_find_devices(void)
{
	return 0;
}

struct usb_bus *usb_get_busses(void)
{
	return usb_busses;
}

usb_dev_handle *usb_open(struct usb_device *dev)
{
	if (dev != &device) {
		snprintf(last_error, sizeof last_error, "no such device");
		return NULL;
	}
	reset(&bulk);
	answer_cmd(&bulk, 'O');
	return (usb_dev_handle *)&bulk;
}

int usb_close(usb_dev_handle *dev)
{
	return 0;
}

int usb_set_configuration(usb_dev_handle *dev, int configuration)
{
	return configuration == 1 ? 0 : -EINVAL;
}

int usb_claim_interface(usb_dev_handle *dev, int interface)
{
	return interface == 0 ? 0 : -EINVAL;
}

int usb_release_interface(usb_dev_handle *dev, int interface)
{
	return interface == 0 ? 0 : -EINVAL;
}

int usb_bulk_write(usb_dev_handle *dev, int ep, const char *bytes, int size, int timeout)
{
	const unsigned char *p = (const unsigned char *)bytes;
	if ((struct side *)dev != &bulk || ep != 0x05 || size < 1) {
		snprintf(last_error, sizeof last_error, "invalid write");
		return -EINVAL;
	}
	if (bulk.state == SIZE && size >= 4) {
		set_size(&bulk, p, BULK_BLOCK, BULK_BLOCK);
	} else if (bulk.state == DATA) {
		answer_cmd(&bulk, 'w');
		if (!store(&bulk, p, size))
			answer_cmd(&bulk, 's');
	} else if (p[0] == 'b') {
		answer_cmd(&bulk, 'k');
	} else if (p[0] == 'F') {
		factory_reset(&bulk);
	} else if (p[0] == 'p') {
		bulk.state = SIZE;
	}
	return size;
}

int usb_bulk_read(usb_dev_handle *dev, int ep, char *bytes, int size, int timeout)
{
	unsigned char *a;
	if ((struct side *)dev != &bulk || ep != 0x82) {
		snprintf(last_error, sizeof last_error, "invalid read");
		return -EINVAL;
	}
	if (!(a = next_answer(&bulk, timeout)))
		return -ETIMEDOUT;
	bytes[0] = a[0];
	return 1;
}

char *usb_strerror(void)
{
	return last_error;
}

/* Not used on the updater's path: the stand-in does not offer them. */
static int unsupported(void)
{
	snprintf(last_error, sizeof last_error, "not supported by the stand-in");
	return -ENOSYS;
}

int usb_set_altinterface(usb_dev_handle *dev, int alternate) { return unsupported(); }
int usb_clear_halt(usb_dev_handle *dev, unsigned int ep) { return unsupported(); }
int usb_reset(usb_dev_handle *dev) { return unsupported(); }
int usb_control_msg(usb_dev_handle *dev, int requesttype, int request, int value, int index, char *bytes, int size, int timeout) { return unsupported(); }
int usb_get_string(usb_dev_handle *dev, int index, int langid, char *buf, size_t buflen) { return unsupported(); }
int usb_get_string_simple(usb_dev_handle *dev, int index, char *buf, size_t buflen) { return unsupported(); }
int usb_get_descriptor(usb_dev_handle *udev, unsigned char type, unsigned char index, void *buf, int size) { return unsupported(); }
int usb_get_descriptor_by_endpoint(usb_dev_handle *udev, int ep, unsigned char type, unsigned char index, void *buf, int size) { return unsupported(); }
int usb_interrupt_write(usb_dev_handle *dev, int ep, const char *bytes, int size, int timeout) { return unsupported(); }
int usb_interrupt_read(usb_dev_handle *dev, int ep, char *bytes, int size, int timeout) { return unsupported(); }
