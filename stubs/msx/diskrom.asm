; Stand-in for the ROM of an MSX disk interface, for Options > MSX > Disk ROM. The emulator serves
; the disk images itself when the CPU fetches the entry points PHYDIO (4010h), DSKCHG (4013h) and
; GETDPB (4016h) (system/MSX.java's DiskRom); this ROM only gives what that relies on: the entry
; jump table, GETSLT at 402Dh, RAMAD0-3 and a boot hook that runs a disk's boot sector. No DOS.
; Rebuild with Debian's pasmo: pasmo --bin stubs/msx/diskrom.asm stubs/msx/diskrom.rom

RAMAD0	equ	0F341h
EXPTBL	equ	0FCC1h
HRUNC	equ	0FECBh		; called by the BIOS after its cartridge scan
BOOTAD	equ	0C000h		; sector 0 goes here, its boot code starts at C01Eh

	org	4000h
	db	"AB"
	dw	init
	ds	4010h - $

; The emulator answers these on fetch; without it there is no drive.
	jp	nodisk		; 4010h PHYDIO
	jp	nodisk		; 4013h DSKCHG
	jp	nodisk		; 4016h GETDPB
	jp	nodisk		; 4019h CHOICE
	jp	nodisk		; 401Ch DSKFMT
	jp	nodisk		; 401Fh
	ds	402Dh - $

; GETSLT: A = this ROM's slot id (page 1's).
getslt:	ld	b,1

; A = slot id (F000SSPP) of page B. The subslot is read at FFFFh, which gives this slot's subslot
; register because page 3 holds the RAM of the same slot here.
slotof:	in	a,(0A8h)
	call	pagebits
	ld	c,a
	ld	hl,EXPTBL
	add	a,l
	ld	l,a
	ld	a,(hl)
	and	80h
	or	c
	ret	p		; not expanded
	ld	c,a
	ld	a,(0FFFFh)
	cpl
	call	pagebits
	add	a,a
	add	a,a
	or	c
	ret

; A = the two bits of page B in A.
pagebits:
	ld	d,b
	inc	d
nextpage:
	dec	d
	jr	z,gotbits
	rrca
	rrca
	jr	nextpage
gotbits:
	and	3
	ret

nodisk:	ld	a,2		; not ready
	scf
	ret

; RAMAD0-3 get the RAM's slot (page 3's); the boot hook calls this ROM's boot.
init:	ld	b,3
	call	slotof
	ld	hl,RAMAD0
	ld	b,4
setram:	ld	(hl),a
	inc	hl
	djnz	setram
	call	getslt
	ld	(HRUNC + 1),a
	ld	a,0F7h		; RST 30h: call to slot
	ld	(HRUNC),a
	ld	hl,boot
	ld	(HRUNC + 2),hl
	ld	a,0C9h		; RET
	ld	(HRUNC + 4),a
	ret

; Reads sector 0 of drive A and calls its boot code with carry set.
boot:	xor	a		; drive A, read
	ld	b,1
	ld	c,0F9h
	ld	de,0
	ld	hl,BOOTAD
	call	4010h		; PHYDIO
	ret	c
	scf
	jp	BOOTAD + 1Eh

	ds	8000h - $, 0FFh
